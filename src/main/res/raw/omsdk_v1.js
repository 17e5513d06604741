// Placeholder: the OM SDK service script is not available to this project, so open measurement
// sessions are given this script in its place and run no measurement.
