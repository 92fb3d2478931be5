// Stand-in for the host platform: a reference to an assistant data object.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    public AssistantProp(String name, String caption, String baseEntityId) {
        super(name, caption, baseEntityId);
    }
}
