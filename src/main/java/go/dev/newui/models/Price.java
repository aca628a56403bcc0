package go.dev.newui.models;

import java.io.Serializable;

/**
 * One row of the tariff list. Serializable, since the list is handed on in an Intent.
 */
public class Price implements Serializable {
    public String key;
    public String value;
}
