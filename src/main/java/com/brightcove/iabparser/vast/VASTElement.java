package com.brightcove.iabparser.vast;

import java.util.Map;

/**
 * A generic element kept by CreativeExtension: its name, its attributes and its content. The
 * content is the element's text, "" when it is empty, or a List of VASTElement for nested
 * elements.
 */
public class VASTElement {

    private final String name;

    private final Map<String, String> attributes;

    private final Object content;

    public VASTElement(String name, Map<String, String> attributes, Object content) {
        this.name = name;
        this.attributes = attributes;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Object getContent() {
        return content;
    }
}
