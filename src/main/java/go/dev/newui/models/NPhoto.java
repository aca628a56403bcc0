package go.dev.newui.models;

/**
 * A photo of the user's album (id, url), or a choice row with an icon, a name and a check.
 */
public class NPhoto {
    public String id, url;
    private int type;
    private int resID;
    private String name;
    private boolean checked;

    public NPhoto() {
    }

    public NPhoto(int type, int resID, String name, boolean checked) {
        this.type = type;
        this.resID = resID;
        this.name = name;
        this.checked = checked;
    }

    public int getResID() {
        return resID;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }
}
