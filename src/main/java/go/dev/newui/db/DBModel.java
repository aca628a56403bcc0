package go.dev.newui.db;

import java.io.Serializable;

/**
 * Row models of the local database (MatDB) and of the lookup values the screens show.
 */
public class DBModel {

    /**
     * Serializable, since screens hand a chosen country to each other in an Intent. toString is
     * the label a picker shows.
     */
    public static class Country implements Serializable {
        public int id;
        public String code;
        public String name;
        private boolean onlyName;

        public Country(int id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }

        /**
         * True shows the name alone, for example "All"; false shows "Turkey (+90)".
         */
        public void setOnlyName(boolean onlyName) {
            this.onlyName = onlyName;
        }

        @Override
        public String toString() {
            return onlyName ? name : name + " (+" + code + ")";
        }
    }

    public static class User {
        public String id;
        public String nickName;
        public int gender;
        public String token;
    }

    public static class Gift {
        public String id;
        public String name;
        public String price;

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Interest {
        public String id;
        public String name;
        private boolean checked;

        public Interest(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    public static class CancellationReason {
        public String id;
        public String name;
    }

    public static class PurchaseLog {
        public String purchase;
        public String signature;
    }

    public static class Zodiac {
        public String id;
        public String name;

        public Zodiac(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
