/*
 * Mutable int box, zero by default, whose toString prints only the number.
 */
package unnamed;

public class CountHolder {
    public int value = 0;

    public CountHolder() {
    }

    public CountHolder(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
