package com.pb.spectrum.platform.stages.externalws.api;

import java.io.Serializable;

/**
 * How a web service call authenticates.
 */
public abstract class SecurityDefinition implements Serializable {
}
