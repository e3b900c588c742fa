/*
 * A plain record of a store category read and written through public fields, with toString
 * printing every field for logging.
 */
package unnamed;

/**
 * One store category. Top-level categories have ids ending in 99 (id % 100 == 99) and parentId 0;
 * their children carry the top-level id as parentId. All ids are 1000 or more. The order is the
 * drawer menu order, so it stays below 65536.
 */
public class Category {
    public int id;
    public int parentId;
    public int order;
    public int enabled;
    public String name;

    public Category(int id, int parentId, int order, int enabled, String name) {
        this.id = id;
        this.parentId = parentId;
        this.order = order;
        this.enabled = enabled;
        this.name = name;
    }

    @Override
    public String toString() {
        // The name is printed without quotes, so a null name shows as the word null.
        return "Category{id=" + id + ", parentId=" + parentId + ", order=" + order + ", enabled=" + enabled + ", name=" + name + "}";
    }
}
