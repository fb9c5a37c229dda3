/*
 * Plain holder that pairs a label string with a value string.
 */
package com.wellaren.model;

public class LabelValue {
    public String label;
    public String value;
}
