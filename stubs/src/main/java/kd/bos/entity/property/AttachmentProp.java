// Stand-in for the host platform: an attachment field: multi-choice rows of bd_attachment.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp(String name, String caption) {
        super(name, caption, "bd_attachment");
    }
}
