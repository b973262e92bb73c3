package com.pb.spectrum.platform.stages.externalws.config.ws;

import com.pb.spectrum.platform.stages.externalws.config.descriptor.Descriptor;

/**
 * A web service descriptor with the text it was read from.
 */
public record ContentDescriptor(Descriptor descriptor, String contents) {
}
