/*
 * Stand-in for the platform's show parameter of a parameter form.
 */
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {
}
