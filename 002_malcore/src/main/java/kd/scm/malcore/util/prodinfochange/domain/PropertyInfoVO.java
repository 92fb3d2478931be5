package kd.scm.malcore.util.prodinfochange.domain;

/**
 * One property of a product as read for the change comparison: name, display name, value, the
 * ProdInfoChangeTypeEnum code and, for base data, the id as text.
 */
public class PropertyInfoVO {

    private String propName;
    private String propDisplayName;
    private Object propValue;
    private String infoType;
    /**
     * For base data this holds the id as text, such as the tax rate id the test reads back from
     * srcdata.
     */
    private String srcData;
    private String entryName;
    private String entryId;

    /**
     * The key that pairs the same property of the old and the new product.
     */
    public String getKey() {
        // Only the property name forms the key, so entryName and entryId play no part in pairing
        // an old property with a new one.
        return propName;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropDisplayName() {
        return propDisplayName;
    }

    public void setPropDisplayName(String propDisplayName) {
        this.propDisplayName = propDisplayName;
    }

    public Object getPropValue() {
        return propValue;
    }

    public void setPropValue(Object propValue) {
        this.propValue = propValue;
    }

    public String getInfoType() {
        return infoType;
    }

    public void setInfoType(String infoType) {
        this.infoType = infoType;
    }

    public String getSrcData() {
        return srcData;
    }

    public void setSrcData(String srcData) {
        this.srcData = srcData;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getEntryId() {
        return entryId;
    }
}
