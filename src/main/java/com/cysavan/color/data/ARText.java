package com.cysavan.color.data;

/**
 * Text of a component; the effect files carry none.
 */
public class ARText {
}
