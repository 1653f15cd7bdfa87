// Stand-in for the platform: the editor of a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
