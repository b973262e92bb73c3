// Stand-in for the host platform's API (not served by any registry): one record, field name to value.
package com.g1.dcg.stage;

import java.util.LinkedHashMap;

public class DataMap extends LinkedHashMap<String, Object> {
}
