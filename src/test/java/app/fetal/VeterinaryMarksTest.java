package app.fetal;

import static app.fetal.MarkTestSupport.dateIn;
import static app.fetal.MarkTestSupport.drawn;
import static app.fetal.MarkTestSupport.line;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Age in days and due date per species: CRL, head, trunk, body and sac diameters, ovine BPD.
 */
@RunWith(RobolectricTestRunner.class)
public class VeterinaryMarksTest {

    @Before
    public void setUp() {
        Annotation.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void crlPerSpecies() {
        CrlPage page = new CrlPage();
        page.setMode(CrlPage.MODE_SHORT);
        drawn(line(page, 200), 0.1f);
        // Canine 20 mm: 3 * 2 + 27 = 33 days, due at day 64.
        assertEquals("GA: 33d", page.gaText);
        assertEquals("EDD: " + dateIn(31), page.eddText);

        page.setMode(CrlPage.MODE_MID);
        page.computeDatesFromCrl(10);
        // Bovine 10 mm: 16.73 + 27.5 = 44.23 days.
        assertEquals("GA: 44d", page.gaText);
        page.computeDatesFromCrl(14);
        assertEquals("--", page.gaText);

        page.setMode(CrlPage.MODE_LONG);
        page.computeDatesFromCrl(10);
        // Ovine 10 mm is under 30 on the first line, so the second gives 25.53 days.
        assertEquals("GA: 26d", page.gaText);
        page.computeDatesFromCrl(40);
        // 0.39 * 40 + 24.42 = 40.02, past the range.
        assertEquals("--", page.gaText);
    }

    @Test
    public void headAndTrunkDiameters() {
        DueDateMark hd = new DueDateMark();
        drawn(line(hd, 100), 0.1f);
        // Feline 10 mm: 25 + 3 = 28 days, due at day 58.
        assertEquals("GA: 28d", hd.gaText);
        assertEquals("EDD: " + dateIn(30), hd.eddText);
        hd.setMode(DueDateMark.MODE_SECOND);
        hd.updateDates(10);
        // Canine 15 + 20 = 35 days is under the 40-day floor.
        assertEquals("--", hd.gaText);
        hd.setMode(DueDateMark.MODE_THIRD);
        hd.updateDates(50);
        assertEquals("GA: 264d", hd.gaText);

        FetalDatesMark td = new FetalDatesMark();
        td.updateDates(20);
        // Bovine 20 mm: 74.42 + 39.7 = 114.12 days.
        assertEquals("GA: 114d", td.gaText);
    }

    @Test
    public void bodyAndSacDiametersAndOvineBpd() {
        DiameterMeasure bd = drawn(line(new DiameterMeasure(), 200), 0.1f);
        // Feline 20 mm: 11 * 2 + 21 = 43 days, due at day 58.
        assertEquals("GA: 43d", bd.gaText);
        assertEquals("EDD: " + dateIn(15), bd.eddText);
        bd.setMode(DiameterMeasure.MODE_CANINE);
        bd.updateDates(20);
        assertEquals("GA: 43d", bd.gaText);
        bd.updateDates(10);
        // Canine 36 days is under the 40-day floor.
        assertEquals("--", bd.gaText);

        CanineGsdMeasure gsd = new CanineGsdMeasure();
        gsd.updateDates(20);
        // 6 * 2 + 20 = 32 days, due at day 64.
        assertEquals("GA: 32d", gsd.gaText);
        assertEquals("EDD: " + dateIn(32), gsd.eddText);
        gsd.updateDates(40);
        assertEquals("--", gsd.gaText);

        BaseMeasurePage bpd = new BaseMeasurePage();
        bpd.setMode(BaseMeasurePage.MODE_OVINE);
        drawn(line(bpd, 400), 0.1f);
        // 1.8 * 40 + 26 = 98 days, due at day 145.
        assertEquals("GA: 98d", bpd.gaText);
        assertEquals("EDD: " + dateIn(47), bpd.eddText);
    }
}
