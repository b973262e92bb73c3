// Stand-in for the host platform's persistence API (not served by any registry): the base of statements.
package com.pb.spectrum.api.persistence.query;

public abstract class Statement {
}
