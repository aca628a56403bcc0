/*
 * Lists the selectable languages. Each constant stores a display name, which getLanguage returns;
 * it does not return a language code.
 */
package go.dev.newui.utility;

public enum MyLocale {
    ar("\u0627\u0644\u0639\u0631\u0628\u064a\u0629"),
    tr("T\u00fcrk\u00e7e"),
    en("English"),
    es("Espa\u00f1ol"),
    de("Deutsch"),
    ru("P\u0443\u0441\u0441\u043a\u0438\u0439"),
    fr("Fran\u00e7ais"),
    pt("Portugu\u00eas"),
    it("Italiano"),
    uk("\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0438\u0439"),
    ;

    private String name;

    private MyLocale(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return name;
    }
}
