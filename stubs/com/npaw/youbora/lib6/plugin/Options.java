// Plain stand-in for the analytics host library's options, which is not served. It declares only
// the content custom dimensions, as its own fields.
package com.npaw.youbora.lib6.plugin;

public class Options {

    public String contentCustomDimension1;
    public String contentCustomDimension2;
    public String contentCustomDimension3;
    public String contentCustomDimension4;
    public String contentCustomDimension5;
    public String contentCustomDimension6;
    public String contentCustomDimension7;
    public String contentCustomDimension8;
    public String contentCustomDimension9;
    public String contentCustomDimension10;
    public String contentCustomDimension11;
    public String contentCustomDimension12;
    public String contentCustomDimension13;
    public String contentCustomDimension14;
    public String contentCustomDimension15;
    public String contentCustomDimension16;
    public String contentCustomDimension17;
    public String contentCustomDimension18;
    public String contentCustomDimension19;
    public String contentCustomDimension20;
}
