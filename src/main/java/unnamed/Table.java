package unnamed;

import java.util.Hashtable;

/** A key to value table; Cell keys are found by Cell or String probes with the same text. */
public class Table extends Hashtable {
}
