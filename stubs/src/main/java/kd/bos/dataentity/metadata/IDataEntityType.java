// Stand-in for the host platform: the type of a data entity (entity, entry or plain row).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
