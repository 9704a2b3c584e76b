package it.sellevan.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calibration formulas of snapshot headers, as the data sources evaluate them. */
@RunWith(RobolectricTestRunner.class)
public class GenericDataSourceTest {

    @Test
    public void evaluatesTheFormulaWithTheValueInPlaceOfTheArgument() {
        GenericDataSource source = new GenericDataSource();
        assertEquals(25.0, source.evaluateFormula("[x]*0.5", 50), 1e-9);
        assertEquals(-3.5, source.evaluateFormula("[calib]/-2.0", 7), 1e-9);
        // a formula BeanShell cannot parse gives null
        assertNull(source.evaluateFormula("[x]*", 50));
    }
}
