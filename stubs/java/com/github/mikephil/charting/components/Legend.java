// Stand-in for MPAndroidChart's Legend; the app only switches it off, and the stand-in charts draw none.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
