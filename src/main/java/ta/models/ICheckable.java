/*
 * A validation contract; the default implementation reports no problems by returning a new empty
 * list.
 */
package ta.models;

import java.util.ArrayList;
import java.util.List;

public interface ICheckable {
    default List<String> isValid() {
        return new ArrayList<>();
    }
}
