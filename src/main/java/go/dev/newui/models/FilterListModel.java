/*
 * Holds five strings describing one filter or sort choice, set once in the constructor and read
 * through getters, plus three fixed key strings.
 */
package go.dev.newui.models;

public class FilterListModel {
    private String key;
    private String sorter;
    private String value;
    private String sortName;
    private String id;
    public static final String KEY_NEW="sortNew";
    public static final String KEY_POPULAR="sortPopular";
    public static final String KEY_FRIENDS="friends";

    /**
     * The parameter order differs from the field order: sorter comes fourth and id last, so
     * callers must pass them in that order.
     */
    public FilterListModel(String key, String value, String sortName, String sorter, String id) {
        this.id = id;
        this.key = key;
        this.sorter = sorter;
        this.value = value;
        this.sortName = sortName;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSorter() {
        return sorter;
    }

    public String getValue() {
        return value;
    }

    public String getSortName() {
        return sortName;
    }
}
