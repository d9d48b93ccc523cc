package app.fetal;

import static app.fetal.MarkTestSupport.dateIn;
import static app.fetal.MarkTestSupport.drawn;
import static app.fetal.MarkTestSupport.line;
import static app.fetal.MarkTestSupport.p;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Human obstetric pages: gestational age, due date and weight from CRL, BPD, FL, HC, AC and GS.
 */
@RunWith(RobolectricTestRunner.class)
public class ObstetricMarksTest {

    @Before
    public void setUp() {
        Annotation.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void crlLooksUpTheWeekTableAndCountsTheDueDateTo280Days() {
        // 230 px at 0.1 mm/px is 23 mm: the row {230, 91} gives 9w+1d, 216 days before day 280.
        CrlPage page = drawn(line(new CrlPage(), 230), 0.1f);
        assertEquals("GA: 9w+1d", page.gaText);
        assertEquals("EDD: " + dateIn(216), page.eddText);
        // Below the first row, and on the -1 rows at either end, there is no age.
        page.computeDatesFromCrl(4.9f);
        assertEquals("GA: -", page.gaText);
        page.computeDatesFromCrl(80f);
        assertEquals("EDD: -", page.eddText);
        page.computeDatesFromCrl(5.5f);
        assertEquals("GA: 6w+2d", page.gaText);
    }

    @Test
    public void flGivesHadlockWeeksAndWeight() {
        // 50 mm: 2.46 * 5 + 10.35 + 0.17 * 25 = 26.9 weeks, 92 days to go.
        FlEfwPage page = drawn(line(new FlEfwPage(), 500), 0.1f);
        assertEquals("GA: 26w+6d", page.gaText);
        assertEquals("EDD: " + dateIn(92), page.eddText);
        assertEquals(1504.54f, page.estimateWeight(5), 0.01f);
    }

    @Test
    public void bpdGivesHadlockWeeksAndWeight() {
        // 80 mm: 9.54 + 1.482 * 8 + 0.1676 * 64 = 32.12 weeks.
        EfwPage page = drawn(line(new EfwPage(), 800), 0.1f);
        assertEquals("GA: 32w+1d", page.gaText);
        assertEquals("EDD: " + dateIn(280 - 225), page.eddText);
        assertEquals(2000f, page.estimateWeight(8), 0.01f);
    }

    @Test
    public void hcIsTheEllipseCircumferenceAndGivesWeeksAndWeight() {
        // A circle of radius 200 / 2pi mm has a 200 mm circumference: 22.16 weeks by Hadlock.
        EfwMark mark = new EfwMark();
        float r = (float) (100 / Math.PI);
        mark.startPoint = p(400 - r, 300);
        mark.endPoint = p(400 + r, 300);
        mark.sidePoint = p(400, 300 - r);
        drawn(mark, 1);
        assertEquals(200f, mark.getValue(), 0.01f);
        assertEquals("GA: 22w+1d", mark.gaText);
        assertEquals(240.08f, mark.computeEfw(20), 0.01f);
    }

    @Test
    public void acAndGsGiveWeeks() {
        AcMeasure ac = new AcMeasure();
        ac.updateDates(25);
        // 8.14 + 0.753 * 25 + 0.0036 * 625 = 29.215 weeks.
        assertEquals("GA: 29w+2d", ac.gaText);

        // 20 mm + 30 = 50 days, 230 to go.
        GsMeasure gs = drawn(line(new GsMeasure(), 200), 0.1f);
        assertEquals("GA: 7w+1d", gs.gaText);
        assertEquals("EDD: " + dateIn(230), gs.eddText);
    }

    @Test
    public void anAgeWhoseDaysRoundUpToAWeekCarriesIntoTheWeek() {
        // 25.6 mm + 30 = 55.6 days, 7 weeks and 6.6 days.
        GsMeasure gs = drawn(line(new GsMeasure(), 256), 0.1f);
        assertEquals("GA: 8w+0d", gs.gaText);
        assertEquals("EDD: " + dateIn(224), gs.eddText);
        // 5.02 cm: 26.98 weeks.
        FlEfwPage fl = new FlEfwPage();
        fl.computeDatesFromFl(5.02f);
        assertEquals("GA: 27w+0d", fl.gaText);
        // 20.9 cm: 22.99 weeks.
        EfwMark hc = new EfwMark();
        hc.updateDates(20.9f);
        assertEquals("GA: 23w+0d", hc.gaText);
    }
}
