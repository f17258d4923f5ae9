/*
 * Drives one Selenium WebDriver session for a step-based test runner. runBrowser creates and
 * configures the browser first, since every other public method uses the shared driver field. Each
 * later method performs one action or check on the current page and reports the outcome as a
 * boolean. Most methods catch their failures instead of throwing them: the stack trace goes into
 * error, and the exception message or a fixed text goes into errorMessage, which callers read back
 * with returnError and returnErrorMessage. Element lookups all go through searchElement or
 * searchElements, which turn a criterion name into a By locator.
 */
package calvaLin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.bcel.verifier.exc.Utility;
import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.opera.OperaDriver;
import org.openqa.selenium.opera.OperaOptions;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

public class Executor {
    
    /**
     * Set by runBrowser and used by every other method; it stays null until a browser starts.
     */
    private WebDriver driver = null;
    /**
     * Holds the full stack trace or a fixed message from the most recent failure. Nothing in this
     * class clears it, so after a success it still holds the older failure.
     */
    private String error;
    /**
     * Short counterpart of error: the exception message, or the same fixed text that error got.
     */
    private String errorMessage;
    /**
     * Implicit wait in seconds, saved by runBrowser so that notElement can restore it after
     * shortening it.
     */
    private int wait = 0;

    /**
     * Takes two %s arguments, expected first and actual second.
     */
    final static String notEqualsMessage = "The values are not equal: expected='%s'; actual='%s'";
    final static String notCriteriaMessage = "Unknown search criteria";
    final static String notMatchesMessage = "There are no matches";
    final static String problemLoadPageMessage = "Problem while loading the page";
    final static String tabNotFoundMessage = "Tab not found";
    final static String valueNotFound = "Value is not found";
    final static String elementsNotFound = "Elements is not found";
    final static String numberElementMessage = "Number of elements: expected='%s', actual='%s'";
    final static String elementNotFound = "Element is not found";

    /**
     * Page titles that goUrl treats as a failed load. In the first two entries, {0} is replaced by
     * the requested address. The remaining four are passed to split unquoted, so they act as
     * regular expressions.
     */
    private String[] notLoadPage = {
        "{0} not available",
        "{0} недоступен",
        "Проблема при загрузке страницы",
        "Problem loading page",
        "Не удается отобразить эту страницу",
        "Internet Explorer cannot display the webpage",
    };
    
    /**
     * Only the first column of each op row is used for chrome and opera. firefox and phantomjs use
     * both columns as name and value. ie ignores op and browserPath. A zero in either windowSize
     * entry means maximize instead of a fixed size. On any failure the reason is stored and false
     * is returned.
     */
    public boolean runBrowser(String brow, String[][] op, int second, String browserPath, int[] windowSize){
        // Saved before the browser starts so that notElement can later put the implicit wait back
        // to this value.
        wait = second;
        try{
            // A brow value not listed here leaves driver as it was. On a new Executor it is still
            // null, so the window call below throws and the method returns false.
            switch (brow){
                case "firefox":
                    {
                        FirefoxProfile prof = new FirefoxProfile();
                        {
                            // each value is stored as an int, else as a boolean for "true"/"false"
                            // (any case), else as a string.
                            if(op.length > 0){
                                for (int i = 0; i < op.length; i++) {
                                    try{
                                        // A failed parse jumps to the boolean attempt, and a
                                        // rethrown ex there falls through to storing the raw
                                        // string.
                                        prof.setPreference(op[i][0], Integer.parseInt(op[i][1]));
                                    } catch (Exception ex){
                                        try{
                                            if(!op[i][1].equalsIgnoreCase("true") && !op[i][1].equalsIgnoreCase("false"))
                                                throw ex;
                                            prof.setPreference(op[i][0], Boolean.parseBoolean(op[i][1]));
                                        } catch (Exception ex1){
                                            prof.setPreference(op[i][0], op[i][1]);
                                        }
                                    }
                                }
                            }
                        }
                        // With a non-empty browserPath, Firefox starts from that binary; otherwise
                        // the driver's default lookup is used.
                        if(browserPath != null && browserPath.length() > 0)
                            driver = new FirefoxDriver(new FirefoxBinary(new File(browserPath)),prof);
                        else
                            driver = new FirefoxDriver(prof);
                    }
                    break;
                case "chrome":
                    {
                        ChromeOptions options = new ChromeOptions();
                        if(browserPath != null && browserPath.length() > 0)
                            options.setBinary(browserPath);
                        if(op.length > 0){
                            for (int i = 0; i < op.length; i++) {
                                // Each first column is passed as a raw command-line switch, and
                                // the second column is ignored.
                                options.addArguments(op[i][0]);
                            }
                        }
                        driver = new ChromeDriver(options);
                    }
                    break;
                case "ie":
                    // Created without options, so op and browserPath have no effect for this
                    // browser.
                    driver = new InternetExplorerDriver();
                    break;
                case "opera":
                    {
                        OperaOptions opt = new OperaOptions();
                        if(browserPath != null && browserPath.length() > 0)
                            opt.setBinary(browserPath);
                        if(op.length > 0){
                            for (int i = 0; i < op.length; i++) {
                                opt.addArguments(op[i][0]);
                            }
                        }
                        driver = new OperaDriver(opt);
                    }
                    break;
                case "phantomjs":
                    {
                        DesiredCapabilities caps = new DesiredCapabilities();
                        caps.setJavascriptEnabled(true);
                        if(op.length > 0){
                            String[] args = new String[op.length];
                            for (int i = 0; i < op.length; i++) {
                                // Joins name and value with "=", so the row {"--a","b"} becomes
                                // the argument "--a=b".
                                args[i] = op[i][0] + "=" + op[i][1];
                            }
                            caps.setCapability("phantomjs.cli.args", args);
                        }
                        driver = new PhantomJSDriver(caps);
                    }
                    break;
            }
            // Example: {1280, 0} maximizes because one entry is zero, while {1280, 1024} sets
            // exactly 1280 by 1024.
            if(windowSize[0] == 0 || windowSize[1] == 0){
                driver.manage().window().maximize();
            } else {
                driver.manage().window().setSize(new Dimension(windowSize[0], windowSize[1]));
            }
            // The implicit wait makes every findElement and findElements call poll for up to
            // second seconds before giving up.
            driver.manage().timeouts().implicitlyWait(second, TimeUnit.SECONDS);
            driver.manage().timeouts().pageLoadTimeout(60, TimeUnit.SECONDS);
            driver.manage().timeouts().setScriptTimeout(30, TimeUnit.SECONDS);
            // navigate() only returns the navigation interface, so no page is opened here.
            driver.navigate();
            return true;
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public void start(){
        // Like the last call in runBrowser, this obtains the navigation interface without loading
        // anything.
        driver.navigate();
    }
    public void exit() {
        // Ends the whole session and closes all of its windows; driver keeps the old reference
        // afterwards.
        driver.quit();
    }
    public byte[] screenAllure() throws FileNotFoundException, IOException{
        // Throws directly if driver is null or cannot take screenshots, because this method has no
        // catch.
        File scrFile = ((TakesScreenshot)driver).getScreenshotAs(OutputType.FILE);
        FileInputStream in = new FileInputStream(scrFile);
        // The buffer is sized from available() on the temporary screenshot file and filled with a
        // single read call.
        byte[] buf = new byte[in.available()];
        in.read(buf, 0, buf.length);
        in.close();
        return buf;
    }
    public boolean screen(String name, String br, String dir) {
        try{
            File scrFile = ((TakesScreenshot)driver).getScreenshotAs(OutputType.FILE);
            // Example: dir "shots", name "login", br "chrome" gives "shots/login_(chrome).jpg".
            // The file Selenium wrote is copied unchanged.
            FileUtils.copyFile(scrFile, new File(String.format("%s/%s_(%s).jpg",dir, name, br)));
            return true;
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
        return false;
        }
    }
    public boolean jscript(String script){
        try{
            ((JavascriptExecutor)driver).executeScript(script);
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
        return false;
        }
        return true;
    }
    public boolean goUrl(String baseUrl) {
        try{
            // A malformed address makes new URL throw, and the catch records it.
            driver.navigate().to(new URL(baseUrl));
            // the first two messages carry the page address in place of {0}
            String notAvailable = notLoadPage[0].replace("{0}", baseUrl);
            String notAvailableRu = notLoadPage[1].replace("{0}", baseUrl);
            String pageTitle = driver.getTitle();
            if((pageTitle.split(Pattern.quote(notAvailable))).length != 0
                && (pageTitle.split(Pattern.quote(notAvailableRu))).length != 0
                && (pageTitle.split(notLoadPage[2])).length != 0
                && (pageTitle.split(notLoadPage[3])).length != 0
                && (pageTitle.split(notLoadPage[4])).length != 0
                && (pageTitle.split(notLoadPage[5])).length != 0)
                return true;
            else 
                error = problemLoadPageMessage;
                errorMessage = problemLoadPageMessage;
            return false;
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public boolean openNewTab(String valueText, String idText, String type) {
        // The handle set is read before window.open so that the new tab can be found by difference
        // afterwards.
        Set<String> old_tab = driver.getWindowHandles();
        try{ 
            WebElement element = searchElement(idText, type);
            // A located element's href takes priority over valueText. If the lookup fails, its
            // error is still recorded in the shared fields, but the method continues with
            // valueText.
            if(element != null)
                valueText = element.getAttribute("href");
            ((JavascriptExecutor)driver).executeScript("window.open('"+valueText+"', '_blank')");
            Set<String> new_tabs = driver.getWindowHandles();
            for(String new_tab : new_tabs){
                // If no handle was added, the loop switches to every handle in turn and ends on
                // the last one iterated. Otherwise it switches to the first handle missing from
                // old_tab.
                if(new_tabs.size() == old_tab.size()){
                    driver.switchTo().window(new_tab);
                }
                else if(!old_tab.contains(new_tab)){
                    driver.switchTo().window(new_tab);
                    break;
                }
            }
            driver.manage().window().maximize();
            return true;
        } catch (Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
        return false;
        }
    }
    public boolean nextTab(String titleTab) {
        try{
            boolean found = false;
            Set<String> win = driver.getWindowHandles();
            // The split returns an empty array only when titleTab is made entirely of digits. In
            // that case it is read as a 1-based position in the handle set: "2" selects the second
            // handle. Any other text is matched against each window's exact title.
            if((titleTab.split("[0-9]")).length != 0)
            {
                for(String tab : win) {
                    // The search switches windows as it goes, so when no title matches, the driver
                    // is left on the last window iterated.
                    driver.switchTo().window(tab);
                    if(titleTab.equals(driver.getTitle())){
                        found = true;
                        break;
                    }
                }
            }else{
                // A position of 0 or one past the handle count throws, and the catch returns
                // false.
                driver.switchTo().window(win.toArray()[Integer.parseInt(titleTab)-1].toString());
                found = true;
            }
            if(found){
            // Applies only when the driver's exact class is ChromeDriver: a JavaScript alert is
            // raised in the selected window and then accepted.
            if(driver.getClass().equals(ChromeDriver.class)){
                ((JavascriptExecutor)driver).executeScript("alert('active')");
                driver.switchTo().alert().accept();
            }
            return true;
            }
            else
                error = tabNotFoundMessage;
                errorMessage = tabNotFoundMessage;
            return false;
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
        return false;
        }
    }
    public boolean search(String idText, String type) {
        try{
            // When lookup fails, searchElement has already recorded why, so this method returns
            // false without setting anything itself.
            WebElement element = searchElement(idText,type);
            if(element == null)
                return false;
            else return true;

        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public boolean clickButton(String idText, String type) {
        WebElement element = null;
        try{
            element = searchElement(idText,type);
            if(element == null)
                return false;
            // element stays null if searchElement itself threw. In that case the retry in the catch
            // fails and returns false.
            element.click();
            return true;
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            // The split yields at least one piece for any stack trace that is not made solely of
            // the phrase, so the single retry after 500 ms runs for almost every exception thrown
            // here.
            if(error.split(" is not clickable at point").length > 0){
                try{
                    Thread.sleep(500);
                    element.click();
                    return true;
                }catch(Exception exept){
                    // The retry's own exception is not recorded, so error still describes the
                    // first failure.
                    return false;
                }
            }
            return false;
        }
    }
    public boolean sendText(String valueText, String idText, String type) {
        try{
            WebElement element = searchElement(idText,type);
            if(element == null)
                return false;
            // Keys are typed at the element's current state, and any text already in the field
            // stays.
            element.sendKeys(valueText);
            return true;
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public boolean pause(int sleep) throws InterruptedException {
        // sleep is in milliseconds, and an interrupt is passed on to the caller.
        Thread.sleep(sleep);
        return true;
    }
    public boolean compareAll(String valueText, String idText, String type) {
        // Runs outside the try, but searchElements catches its own exceptions and returns null.
        List<WebElement> elements = searchElements(idText,type);
        try{
            if(elements == null)
                return false;
            // Text wrapped in asterisks, such as "*Log*", is a contains-match. Without them, an
            // element's text must equal valueText exactly.
            if(elements.size() != 0 && valueText.length() > 1 && valueText.startsWith("*") && valueText.endsWith("*")){
                // For "*Log*", split gives ["", "Log"], so t is "Log" and is used as a regular
                // expression. A value like "**" gives an empty array, and the index throws into
                // the catch.
                String t = valueText.split("[*]")[1];
                for (int i = 0; i < elements.size(); i++) {
                    // Example: "Login".split("Log", -1) is ["", "in"], of length 2, so the first
                    // element containing a match returns true.
                    if((elements.get(i).getText().split(t, -1)).length > 1){
                        return true;
                    }else if(i+1 == elements.size()){
                        error = notMatchesMessage;
                        errorMessage = notMatchesMessage;
                    return false;
                    }
                }
            }else if(elements.size() != 0){
                for (int i = 0; i < elements.size(); i++) {
                    if(valueText.equals(elements.get(i).getText())){
                        return true;
                    }else if(i+1 == elements.size()){
                        error = valueNotFound;
                        errorMessage = valueNotFound;
                    return false;
                    }
                }
            }else{
                // An empty list means the locator was valid but matched nothing.
                error = elementsNotFound;
                errorMessage = elementsNotFound;
                return false; 
            }
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
        return false;
    }
    public boolean compare(String valueText, String idText, String type) {
        try{
            // The literal idText "//title" compares against the page title instead of looking up
            // an element.
            if(("//title").equals(idText)){
                if(valueText.equals(driver.getTitle()))
                    return true;
                else {
                    error = String.format(notEqualsMessage,valueText,driver.getTitle());
                    errorMessage = String.format(notEqualsMessage,valueText,driver.getTitle());
                return false;
                }
            }
            WebElement element = searchElement(idText,type);
            if(element == null)
                return false;
            if(valueText.length() > 1 && valueText.startsWith("*") && valueText.endsWith("*")){
                String t = valueText.split("[*]")[1];
                // With limit -1, the split keeps empty trailing pieces, so the length is 1 exactly
                // when t does not match anywhere in the text.
                if((element.getText().split(t, -1)).length != 1)
                    return true;
                else{
                    error = notMatchesMessage;
                    errorMessage = notMatchesMessage;
                    return false;
                }
            }else{
                if(valueText.equals(element.getText()))
                    return true;
                else
                error = String.format(notEqualsMessage, valueText, element.getText());
                errorMessage = String.format(notEqualsMessage, valueText, element.getText());
                return false;
            }
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public boolean notElement(String idText, String type) {
        // Shortens the implicit wait to 200 ms so that checking for absence does not wait the full
        // configured time. The following line restores it from wait.
        driver.manage().timeouts().implicitlyWait(200, TimeUnit.MILLISECONDS);
        WebElement element = searchElement(idText,type);
        driver.manage().timeouts().implicitlyWait(wait, TimeUnit.SECONDS);
        if(element != null){
            error = elementNotFound;
            errorMessage = elementNotFound;
            return false;
        }else
            return error.equals(notCriteriaMessage)?false:true;
    }
    /**
     * valueText has the form "attribute|expected", e.g. "class|btn" requires the class attribute
     * to equal "btn". Without a "|", parts[1] throws and the catch returns false.
     */
    public boolean compareAttribute(String valueText, String idText, String type) {
        try{
            WebElement element = searchElement(idText,type);
            if(element == null)
                return false;
            String[] parts = valueText.split("[|]");
            // A missing attribute gives null, which never equals parts[1], so the check fails and
            // "null" appears as the actual value.
            if(parts[1].equals(element.getAttribute(parts[0]))){
                return true;
            }else{
                error = String.format(notEqualsMessage,parts[1],element.getAttribute(parts[0]));
                errorMessage = String.format(notEqualsMessage,parts[1],element.getAttribute(parts[0]));
                return false;
            }
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public boolean moveToElement(String idText, String type) {
        try{
            WebElement element = searchElement(idText,type);
            if(element == null)
                return false;
            Actions builder = new Actions(driver);
            builder.moveToElement(element).build().perform();
            return true; 
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public boolean numberElements(String idText, String valueText, String type){
        // A null list means an unknown criterion or a failed lookup, both already recorded by
        // searchElements.
        List<WebElement> elements = searchElements(idText,type);
        try{
            if(elements == null)
                return false;
            // valueText must be a plain integer; anything else makes parseInt throw, and the catch
            // returns false. Example: "3" with two matches records "expected='3', actual='2'".
            if(elements.size() == Integer.parseInt(valueText)){
                return true;
            }else{
                error = String.format(numberElementMessage,valueText,elements.size());
                errorMessage = String.format(numberElementMessage,valueText,elements.size());
                return false;
            }
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public boolean title(String valueText){
        try{
            // Compares the page title exactly, including case and surrounding spaces.
            if(valueText.equals(driver.getTitle())){
                return true;
            }else{
                error = String.format(notEqualsMessage,valueText,driver.getTitle());
                errorMessage = String.format(notEqualsMessage,valueText,driver.getTitle());
                return false;
            }
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return false;
        }
    }
    public String returnErrorMessage(){
        // Returns the last stored message, which may come from an earlier call, or null if nothing
        // has failed yet.
        return errorMessage;
    }
    public String returnError(){
        // Returns the last stored stack trace or fixed message, which may come from an earlier
        // call.
        return error;
    }
    
    private WebElement searchElement(String idText, String type) {
        try{
            // type must be one of "id", "class", "name", "xpath" or "css", and is case-sensitive.
            // A null type makes the switch throw, and the catch handles it.
            switch(type){
                case("id"):
                    // findElement waits up to the implicit wait and throws when nothing matches.
                    // The catch turns that into null with the reason recorded.
                    return driver.findElement(By.id(idText));
                case("class"):
                    return driver.findElement(By.className(idText));
                case("name"):
                    return driver.findElement(By.name(idText));
                case("xpath"):
                    return driver.findElement(By.xpath(idText));
                case("css"):
                    return driver.findElement(By.cssSelector(idText));
                default:
                    // An unknown criterion falls out of the switch, records this message, and gets
                    // null from the final return.
                    error = notCriteriaMessage;
                    errorMessage = notCriteriaMessage; 
            }
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return null;
        }
        return null;
    }
    private List<WebElement> searchElements(String idText, String type) {
        try{
            switch(type){
                case("id"):
                    // findElements returns an empty list rather than throwing when nothing
                    // matches, so callers must check the list's size as well as null.
                    return driver.findElements(By.id(idText));
                case("class"):
                    return driver.findElements(By.className(idText));
                case("name"):
                    return driver.findElements(By.name(idText));
                case("xpath"):
                    return driver.findElements(By.xpath(idText));
                case("css"):
                    return driver.findElements(By.cssSelector(idText));
                default:
                    // As in searchElement, an unknown criterion gives null with notCriteriaMessage
                    // recorded.
                    error = notCriteriaMessage;
                    errorMessage = notCriteriaMessage; 
            }
        }catch(Exception ex){
            error = Utility.getStackTrace(ex);
            errorMessage = ex.getMessage();
            return null;
        }
        return null;
    }
}
