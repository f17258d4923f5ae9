package calvaLin;

/**
 * Plays a caller: opens the page given as the first argument in headless Chromium, runs a few
 * checks and a screenshot, and prints each step's result.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Executor ex = new Executor();
        String[][] headless = {{"--headless"}, {"--no-sandbox"}, {"--disable-gpu"},
            {"--disable-background-networking"}, {"--disable-component-update"}, {"--disable-sync"},
            {"--no-first-run"}};
        // Every later step needs a running browser, so a failed start ends the run before any of
        // them.
        if (!step("runBrowser", ex, ex.runBrowser("chrome", headless, 1, null, new int[]{1024, 768})))
            return;
        // The page address comes only from the first argument; without one, this line throws
        // ArrayIndexOutOfBoundsException.
        step("goUrl " + args[0], ex, ex.goUrl(args[0]));
        step("title is 'Jobs home'", ex, ex.title("Jobs home"));
        step("element #head is present", ex, ex.search("head", "id"));
        step("#head reads 'Welcome'", ex, ex.compare("Welcome", "head", "id"));
        step("screen target/example_(chrome).jpg", ex, ex.screen("example", "chrome", "target"));
        ex.exit();
    }

    static boolean step(String name, Executor ex, boolean result) {
        // The error message is read only when the step failed.
        System.out.println(name + ": " + result + (result ? "" : " (" + ex.returnErrorMessage() + ")"));
        return result;
    }
}
