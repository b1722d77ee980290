// Stand-in for the accounting platform: a property of an entity's metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
