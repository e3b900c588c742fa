/*
 * Supplies a list of list items whose payload types may differ.
 */
package unnamed;

import java.util.List;

public interface ItemSource {
    List<ListItem<?>> getItems();
}
