// Stand-in for the platform: the kinds of runtime metadata of a form.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
