// Plain stand-in for the crash-reporting kit's reporter object that ExtenderMain hands to the kit.
package com.a.a;

public class a_2 {
}
