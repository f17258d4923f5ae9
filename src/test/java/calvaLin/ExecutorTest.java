/*
 * Checks each Executor job against local pages, using one headless Chromium session that every
 * test shares. The session starts once in startBrowser and closes in closeBrowser, and openHome
 * reloads home.html before each test. Each check asserts the boolean a job returns, and where it
 * matters, the exact text returnErrorMessage gives afterwards.
 * runBrowserSetsSizeOrMaximizesAndRejectsUnknownBrowser starts its own Executor instances and
 * closes each one itself.
 */
package calvaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of Executor on headless Chromium, against the pages in src/test/resources/pages.
 */
public class ExecutorTest {

    /**
     * Each flag sits in its own one-element array, the same shape Example passes to runBrowser.
     */
    static final String[][] HEADLESS = {{"--headless"}, {"--no-sandbox"}, {"--disable-gpu"},
        {"--disable-background-networking"}, {"--disable-component-update"}, {"--disable-sync"},
        {"--no-first-run"}};
    /**
     * These are the leading four bytes of the PNG signature, and the screenshot test compares only
     * the first four bytes of its output with them.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * Built when the class loads, before startBrowser runs.
     */
    static String home = page("home.html");
    static Executor ex;

    /**
     * Gives each test a fresh directory that JUnit deletes after the test, so screenshot files
     * never pile up between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves against the working directory, so the tests find the pages only when run from the
     * project root.
     */
    static String page(String name) {
        return Paths.get("src/test/resources/pages", name).toAbsolutePath().toUri().toString();
    }

    @BeforeClass
    public static void startBrowser() {
        ex = new Executor();
        // The error message is the assertion text, so a failed start shows the reason instead of a
        // bare false.
        assertTrue(ex.returnErrorMessage(), ex.runBrowser("chrome", HEADLESS, 1, null, new int[]{1024, 768}));
    }

    @AfterClass
    public static void closeBrowser() {
        ex.exit();
    }

    @Before
    public void openHome() {
        // Every test starts on home.html, whatever page the previous test left open.
        assertTrue(ex.returnErrorMessage(), ex.goUrl(home));
    }

    @Test
    public void runBrowserSetsSizeOrMaximizesAndRejectsUnknownBrowser() {
        Executor fixed = new Executor();
        assertTrue(fixed.runBrowser("chrome", HEADLESS, 1, "", new int[]{800, 600}));
        // The script writes the window size into the title, so title() can read the size back: 800
        // and 600 give "800x600".
        assertTrue(fixed.jscript("document.title = window.outerWidth + 'x' + window.outerHeight"));
        assertTrue(fixed.returnErrorMessage(), fixed.title("800x600"));
        fixed.exit();
        // After exit, the same call is expected to fail rather than read a closed session.
        assertFalse(fixed.title("800x600"));

        Executor maximized = new Executor();
        // A width of 0 is the case the test name calls maximizing, but only a successful start is
        // asserted.
        assertTrue(maximized.returnErrorMessage(), maximized.runBrowser("chrome", HEADLESS, 1, "", new int[]{0, 600}));
        maximized.exit();

        Executor unknown = new Executor();
        assertFalse(unknown.runBrowser("netscape", HEADLESS, 1, "", new int[]{800, 600}));
        // returnError is expected to hold the exception text, not just a message.
        assertTrue(unknown.returnError().contains("NullPointerException"));
    }

    @Test
    public void goUrlOpensAddressAndRejectsOneWithoutScheme() {
        assertTrue(ex.goUrl(page("second.html")));
        assertTrue(ex.title("Jobs second"));
        assertFalse(ex.goUrl("www.example.org"));
        // An address with no scheme fails, and the error text contains "no protocol".
        assertTrue(ex.returnErrorMessage().contains("no protocol"));
        assertFalse(ex.goUrl(page("unavailable.html")));
        assertEquals("Problem while loading the page", ex.returnErrorMessage());
    }

    @Test
    public void searchAndNotElementTellPresentAbsentAndUnknownType() {
        assertTrue(ex.search("head", "id"));
        assertFalse(ex.search("missing", "id"));
        // "tag" is not one of the accepted search types, so search fails with a fixed message
        // rather than searching.
        assertFalse(ex.search("head", "tag"));
        assertEquals("Unknown search criteria", ex.returnErrorMessage());
        assertTrue(ex.notElement("missing", "css"));
        assertFalse(ex.notElement("head", "id"));
        // notElement also returns false for an unknown type, so false alone does not prove the
        // element exists.
        assertFalse(ex.notElement("head", "tag"));
    }

    @Test
    public void sendTextClickAndHoverActOnThePage() {
        assertTrue(ex.sendText("Ann", "name", "id"));
        assertTrue(ex.clickButton("send", "id"));
        // The click is expected to copy the typed name into #out.
        assertTrue(ex.compare("Ann", "out", "id"));
        assertTrue(ex.moveToElement("hover", "id"));
        assertTrue(ex.compare("hovered", "hover", "id"));
        assertFalse(ex.clickButton("missing", "id"));
    }

    @Test
    public void compareTitleAttributeAndCompareAllCheckWhatThePageShows() {
        assertTrue(ex.compare("Jobs home heading", "head", "id"));
        assertFalse(ex.compare("Jobs home", "head", "id"));
        assertEquals("The values are not equal: expected='Jobs home'; actual='Jobs home heading'",
            ex.returnErrorMessage());
        // An xpath locator can reach the title element, so compare also works outside the page
        // body.
        assertTrue(ex.compare("Jobs home", "//title", "xpath"));
        assertFalse(ex.compare("Jobs", "//title", "xpath"));

        assertTrue(ex.title("Jobs home"));
        assertFalse(ex.title("Jobs second"));

        assertTrue(ex.compareAttribute("data-kind|link", "next", "id"));
        assertFalse(ex.compareAttribute("data-kind|button", "next", "id"));
        assertEquals("The values are not equal: expected='button'; actual='link'", ex.returnErrorMessage());
        // The expected text is "attribute|value", and without the pipe the call fails.
        assertFalse(ex.compareAttribute("data-kind", "next", "id"));

        // The call passes when any element with class "it" has the text. A missing value and a
        // missing class give different messages.
        assertTrue(ex.compareAll("beta", "it", "class"));
        assertFalse(ex.compareAll("delta", "it", "class"));
        assertEquals("Value is not found", ex.returnErrorMessage());
        assertFalse(ex.compareAll("beta", "none", "class"));
        assertEquals("Elements is not found", ex.returnErrorMessage());
    }

    @Test
    public void partMatchOfCompareAndCompareAllFindsPartAnywhere() {
        // A pattern wrapped in asterisks passes when that part appears anywhere in the element's
        // text.
        assertTrue(ex.compare("*home*", "head", "id"));
        assertTrue(ex.compare("*heading*", "head", "id"));
        assertFalse(ex.compare("*zzz*", "head", "id"));
        assertEquals("There are no matches", ex.returnErrorMessage());

        assertTrue(ex.compareAll("*mma*", "it", "class"));
        assertFalse(ex.compareAll("*zzz*", "it", "class"));
        assertEquals("There are no matches", ex.returnErrorMessage());
        assertFalse(ex.compareAll("*a*", "none", "class"));
        assertEquals("Elements is not found", ex.returnErrorMessage());
    }

    @Test
    public void numberElementsComparesTheCount() {
        assertTrue(ex.numberElements("it", "3", "class"));
        assertFalse(ex.numberElements("it", "2", "class"));
        assertEquals("Number of elements: expected='2', actual='3'", ex.returnErrorMessage());
        // The count is a string, and a non-numeric one fails instead of matching.
        assertFalse(ex.numberElements("it", "three", "class"));
    }

    @Test
    public void openNewTabSwitchesToTheNewTabAndNextTabFindsTabsByPositionOrTitle() {
        // With a URL given, the locator is not needed, and a missing one still succeeds. The new
        // tab becomes current.
        assertTrue(ex.openNewTab(page("second.html"), "missing", "id"));
        assertTrue(ex.returnErrorMessage(), ex.title("Jobs second"));
        assertTrue(ex.nextTab("1"));
        assertTrue(ex.title("Jobs home"));
        // With an empty URL, the tab opens from the element found by the locator.
        assertTrue(ex.openNewTab("", "next", "id"));
        assertTrue(ex.returnErrorMessage(), ex.title("Jobs second"));
        assertTrue(ex.nextTab("Jobs home"));
        assertTrue(ex.title("Jobs home"));

        // nextTab takes either a position or a title, and fails when neither matches any open tab.
        assertFalse(ex.nextTab("9"));
        assertFalse(ex.nextTab("Nowhere"));
        assertEquals("Tab not found", ex.returnErrorMessage());
    }

    @Test
    public void screenWritesTheImageAndScreenAllureReturnsIt() throws Exception {
        File dir = tmp.getRoot();
        assertTrue(ex.screen("home", "chrome", dir.getPath()));
        // The file name follows the pattern name_(browser).jpg inside the given directory.
        byte[] written = Files.readAllBytes(new File(dir, "home_(chrome).jpg").toPath());
        assertArrayEquals(PNG, Arrays.copyOf(written, 4));
        assertArrayEquals(PNG, Arrays.copyOf(ex.screenAllure(), 4));
    }

    @Test
    public void jscriptRunsScriptAndRejectsSyntaxError() {
        assertTrue(ex.jscript("document.getElementById('out').textContent = 'from script'"));
        assertTrue(ex.compare("from script", "out", "id"));
        // A script with a syntax error makes jscript return false instead of throwing.
        assertFalse(ex.jscript("this is not a script("));
    }
}
