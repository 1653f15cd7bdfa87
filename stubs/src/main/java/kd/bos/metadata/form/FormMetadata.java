// Stand-in for the platform: the runtime metadata of a form, bound to its entity metadata.
package kd.bos.metadata.form;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
    private EntityMetadata entityMetadata;

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
