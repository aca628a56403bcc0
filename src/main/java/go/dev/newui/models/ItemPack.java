/*
 * Describes one purchasable pack: price text, currency, a numeric price, a billing period, and
 * flags and counts for subscription, discount and bonus. Only the constructor and the setters
 * write these fields, and nothing keeps them consistent with each other. Period maps ISO 8601
 * duration codes such as "P6M" to enum constants and to a month count.
 */
package go.dev.newui.models;

public class ItemPack {

    /**
     * Each constant stores its duration code. NONE stores the plain word "none" as a catch-all.
     */
    public enum Period  {
        ONE_YEARLY("P1Y"),
        SIX_MONTHLY("P6M"),
        THREE_MONTHLY("P3M"),
        ONE_MONTHLY("P1M"),
        NONE("none");

        private final String value;

        Period(String value) {
            this.value=value;
        }

        /**
         * Matches the stored code to a month count. For example, SIX_MONTHLY gives "P6M" and then
         * 6. NONE matches no branch and falls back to 1, so it returns the same count as
         * ONE_MONTHLY.
         */
        public int getMonth() {
            String val =getValue();
            int result=1;
            if(val.equals("P1Y")){
                result=12;
            } else if(val.equals("P6M")){
                result=6;
            } else if(val.equals("P3M")){
                result=3;
            } else if(val.equals("P1M")){
                result=1;
            }
            return result;
        }

        /**
         * Scans every constant for an exact, case-sensitive code match. An unknown code returns
         * NONE, and so does null, because equals(null) is false.
         */
        public static Period getPeriod(String value){
            for(Period p:Period.values()){
                if(p.getValue().equals(value)){
                    return p;
                }
            }
            return Period.NONE;
        }

        public String getValue() {
            return value;
        }

    }
    /**
     * These fields are package-private and start as empty strings, not null, unless the
     * constructor or a setter passes null.
     */
    String id="",price="",currency="";
    /**
     * priceValue is never null, because every write goes through a primitive double parameter and
     * is boxed.
     */
    Double priceValue=new Double(0.0);
    Period period;
    /**
     * bonus has no initializer, but as a field it still defaults to false.
     */
    boolean subPack=false,referencePack=false,bonus,discount=false;
    /**
     * All counts start at 0. Nothing ties discountRatio to the discount flag, or coinswithbonus to
     * coins and bonusRatio.
     */
    int discountRatio=0,coins=0,bonusRatio=0, coinswithbonus=0, coinsnormal=0,sort=0;
    /**
     * Stores the five values exactly as given, including a null period. The flags
     * and counts keep their defaults.
     */
    public ItemPack(String id, String price, String currency, double priceValue, Period period) {
        this.id = id;
        this.price = price;
        this.currency = currency;
        this.priceValue = priceValue;
        this.period=period;
    }

    public boolean isSubPack() {
        return subPack;
    }

    public void setSubPack(boolean subPack) {
        this.subPack = subPack;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Sets only the numeric price. The display string in price is left unchanged.
     */
    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getPriceValue() {
        return priceValue;
    }

    public Period getPeriod() {
        return period;
    }

    public boolean isDiscount() {
        return discount;
    }

    public void setDiscount(boolean discount) {
        this.discount = discount;
    }

    public boolean isReferencePack() {
        return referencePack;
    }

    public void setReferencePack(boolean referencePack) {
        this.referencePack = referencePack;
    }

    public int getDiscountRatio() {
        return discountRatio;
    }

    public void setDiscountRatio(int discountRatio) {
        this.discountRatio = discountRatio;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public boolean isBonus() {
        return bonus;
    }

    public void setBonus(boolean bonus) {
        this.bonus = bonus;
    }

    public int getBonusRatio() {
        return bonusRatio;
    }

    public void setBonusRatio(int bonusRatio) {
        this.bonusRatio = bonusRatio;
    }

    public int getCoinswithbonus() {
        return coinswithbonus;
    }

    public void setCoinswithbonus(int coinswithbonus) {
        this.coinswithbonus = coinswithbonus;
    }

    public int getCoinsnormal() {
        return coinsnormal;
    }

    public void setCoinsnormal(int coinsnormal) {
        this.coinsnormal = coinsnormal;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
