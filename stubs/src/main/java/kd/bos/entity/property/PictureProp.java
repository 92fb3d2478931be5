// Stand-in for the host platform: a picture field holding the picture address as text.
package kd.bos.entity.property;

public class PictureProp extends TextProp {
    public PictureProp(String name, String caption) {
        super(name, caption);
    }
}
