// Stand-in for the host platform's API (not served by any registry): a stage's input and output field names.
package com.g1.dcg.stage.metadata;

import java.util.List;

public record StageInterface(List<String> inputFields, List<String> outputFields) {
}
