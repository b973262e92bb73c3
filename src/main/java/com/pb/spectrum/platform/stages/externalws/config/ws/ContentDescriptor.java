package com.pb.spectrum.platform.stages.externalws.config.ws;

import com.pb.spectrum.platform.stages.externalws.config.descriptor.Descriptor;

/**
 * A web service descriptor with the text it was read from.
 */
public class ContentDescriptor {
	private final Descriptor descriptor;
	private final String contents;

	public ContentDescriptor(Descriptor descriptor, String contents) {
		this.descriptor = descriptor;
		this.contents = contents;
	}

	public Descriptor getDescriptor() {
		return descriptor;
	}

	public String getContents() {
		return contents;
	}
}
