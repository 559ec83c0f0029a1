package ta.utilities;

import io.appium.java_client.MobileBy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.reflections.Reflections;
import org.reflections.scanners.FieldAnnotationsScanner;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.annotations.elements.AndroidBy;
import ta.annotations.elements.ChromeBy;
import ta.annotations.elements.Element;
import ta.annotations.elements.FirefoxBy;
import ta.annotations.elements.IEBy;
import ta.annotations.elements.IOSBy;
import ta.annotations.elements.Part;
import ta.common.CommonPart;
import ta.entities.MongoLocatorPage;
import ta.entities.MongoSelector;
import ta.entities.elements.CustomBy;
import ta.entities.elements.PageElement;
import ta.exceptions.FailException;

/**
 * Support class that deals with reflection operations needed by the tests framework
 *
 */
public class ReflectionUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ReflectionUtils.class);

    private static final Map<Class<? extends Annotation>, Set<Method>> annotationMap = new HashMap<>();

    /**
     * Maps page name to selector name to element. initElements replaces a page's map on each call
     * but never removes pages.
     */
    private static final Map<String, Map<String, PageElement>> mongoElements = new HashMap<>();

    /**
     * Tries to get the class by the full name, starting with the "test." package
     * @param className the full name of the class, except starting package
     * @return the class, or null if it doesn't exist
     * @throws Exception Generic exception
     */
    public static Class<?> tryGetClassByString(String className) throws Exception {
        try {
            // Only a missing class maps to null; any other failure while loading, such as a static
            // initialiser error, propagates.
            return Class.forName("test." + className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }


    /**
     * Get by the names in test.pages, test.fragments and test.fragments.parts
     * @param className the name of the class
     * @return the class found
     * @throws ClassNotFoundException when no searched package holds it
     * @throws Exception Generic exception
     */
    public static Class<?> getClassByString(String className) throws Exception {
        // Packages are tried in this order and the first hit wins, so a page shadows a fragment or
        // part with the same simple name.
        for (String pkg: new String[]{"pages.", "fragments.", "fragments.parts."}) {
            Class<?> c=  tryGetClassByString(pkg + className);
            if (c != null) return c;
        }
        throw new ClassNotFoundException("No page or fragment named " + className);
    }

    public static PageElement getMongoPageElement(String pageName, String selName){
        if (!mongoElements.containsKey(pageName)){
            return null;
        }

        if (!mongoElements.get(pageName).containsKey(selName)){
            return null;
        }

        return mongoElements.get(pageName).get(selName);
    }

    /**
     * Get the value of a PageElement from a Page or Fragment class
     * @param className the name of the class (test.pages or test.fragments)
     * @param fieldName the name of the variable
     * @return the found PageElement
     * @throws Exception Throws Exception Generic exception
     */
    public static PageElement getPageElementByString(String className, String fieldName) throws Exception {

        // Mongo selectors take precedence over a static field of the same name.
        PageElement elem = getMongoPageElement(className, fieldName);
        if (elem != null ){
            return elem;
        }
        Class<?> c = getClassByString(className);
        // Only fields declared by the class itself are found, and the field must be static because
        // it is read with a null instance.
        Field f = c.getDeclaredField(fieldName);
        f.setAccessible(true);
        elem = (PageElement) f.get(null);
        f.setAccessible(false);
        return elem;
    }

    /**
     * Call a boolean method on a Page or Fragment
     * @param className the name of the class (test.pages or test.fragments)
     * @param fieldName the name of the variable
     * @return the value of the method
     * @throws Exception Generic exception
     */
    public static boolean callBooleanMethod(String className, String fieldName) throws Exception {
        Class<?> c = getClassByString(className);
        // The method must be declared by the class itself, take no arguments, be static and return
        // boolean.
        Method m = c.getDeclaredMethod(fieldName);
        m.setAccessible(true);
        boolean res = (boolean) m.invoke(null);
        m.setAccessible(false);
        return res;
    }

    /**
     * Get a set of fields that have a specified annotation in the packages "test.pages" and "test.fragments"
     * @param annotation  an annotation
     * @return a Set of fields that have that annotation
     */
    public static Set<Field> getFieldsAnnotatedWith(Class<? extends Annotation> annotation) {
        // This scans anew on every call, and nothing is cached.
        return new Reflections(
                new ConfigurationBuilder()
                        .addUrls(ClasspathHelper.forPackage("test.pages"))
                        .addUrls(ClasspathHelper.forPackage("test.fragments"))
                        .addScanners(new FieldAnnotationsScanner())
        ).getFieldsAnnotatedWith(annotation);
    }

    /**
     * Tries to invoke a method that is static
     * @param method the method
     * @param args the arguments
     * @throws Throwable Generic exceptions
     */
    public static void invokeStaticMethod(Method method, Object... args) throws Throwable {
        try {
            method.setAccessible(true);
            method.invoke(null, args);
            method.setAccessible(false);
        } catch (IllegalArgumentException | InvocationTargetException |
                IllegalAccessException e) {
            // InvocationTargetException carries whatever the invoked method threw, and rethrowing
            // that cause gives the caller the original exception type. Exceptions raised before
            // the call have no cause, so they are logged and rethrown as they are.
            if (e.getCause() == null) {
                LOG.error("Cannot execute callback event", e);
                throw e;
            } else
                throw e.getCause();
        }
    }

    /**
     * Get a CustomBy from a set of Strings
     * @param fieldName Name of the field
     * @param css the css string
     * @param xpath the xpath string
     * @param id the id string
     * @param name the name string
     * @param accessibilityID the accessibilityID string
     * @return a CustomBy from the strings declared
     * @throws Exception Generic exception
     */
    private static CustomBy byFromStrings(String fieldName, String css, String xpath, String id, String name, String accessibilityID) throws Exception {
        // Keep only the non-empty by strings; exactly one must be declared
        Map<Class<? extends By>, String> bys = new HashMap<>();
        // Annotation members are never null, so every entry holds a string and an empty one marks
        // an undeclared strategy.
        bys.put(By.ByCssSelector.class, css);
        bys.put(By.ByXPath.class, xpath);
        bys.put(By.ById.class, id);
        bys.put(By.ByName.class, name);
        bys.put(MobileBy.ByAccessibilityId.class, accessibilityID);
        bys = bys.entrySet().stream()
                    .filter(e -> !e.getValue().equals(""))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (bys.isEmpty())
            throw new FailException("Field " + fieldName + " has no by string declared");

        if (bys.size() > 1)
            throw new FailException("Field " + fieldName + " declares more than one by");

        // After the size checks exactly one entry remains. For example, css "" and xpath "//a"
        // with the rest empty give a ByXPath built from "//a".
        Map.Entry<Class<? extends By>, String> byEntry = bys.entrySet().stream().findFirst().orElse(null);
        return new CustomBy(byEntry.getValue(),
                byEntry.getKey().getConstructor(String.class).newInstance(byEntry.getValue()));
    }

    /**
     * Initialise all the PageElements defined in Pages or fragments
     * @param locators Mongo locators, if in use
     * @throws Exception Generic exception
     */
    public static void initElements(Map<String, MongoLocatorPage> locators) throws Exception {
        // initialise mongo elements first
        for (Map.Entry<String, MongoLocatorPage> locatorEntry: locators.entrySet()){
            String locatorName = locatorEntry.getKey();
            MongoLocatorPage locator = locatorEntry.getValue();

            HashMap<String, PageElement> pageSelectors = new HashMap<String, PageElement>();

            for (Map.Entry<String, MongoSelector> selectorEntry: locator.getSelectorsMap().entrySet()){
                // create pageelements for everything from mongoDB
                String selectorName = selectorEntry.getKey();
                MongoSelector selector = selectorEntry.getValue();

                String description = selectorName + " selector from MongoDB";
                // Every Mongo selector becomes a plain PageElement located by xpath only, whatever
                // locator strategy the matching field declares.
                PageElement pe = new PageElement(description, By.xpath(selector.getXpath()));

                pageSelectors.put(selectorName, pe);
            }

            mongoElements.put(locatorName, pageSelectors);

        }
        // Initialise every PageElement field
        for (Field field: getFieldsAnnotatedWith(Element.class)) {
            Element elementAnn = field.getAnnotation(Element.class);
            String desc = elementAnn.desc();
            PageElement element = null;

            // Mongo locators are keyed by simple class name, so classes with the same simple name
            // in different packages share one entry.
            String page = field.getDeclaringClass().getSimpleName();
            String fieldName = field.getName();

            if (locators.containsKey(page)){
                // if mongodb has descriptions for this page and field, use that
                Map<String, MongoSelector> selectors = locators.get(page).getSelectorsMap();
                if (selectors.containsKey(fieldName)){
                    MongoSelector selector = selectors.get(fieldName);


                    String newDescription = selector.getName() + " selector from MongoDB";
                    // Here the description comes from the selector, and the annotation's desc and
                    // locator strings are not used.
                    element = new PageElement(newDescription, By.xpath(selector.getXpath()));
                }
            }
            if (element == null){
                // element variable is needed for later android ios and other stuff
                // but didn't find in mongoDB so use original method
                CustomBy finalBy = byFromStrings(field.getName(), elementAnn.css(), elementAnn.xpath(), elementAnn.id(), elementAnn.name(), elementAnn.accessibilityID());

                Class<?> clazz = field.getType();
                Constructor<?> constructor;

                // The field's declared type must offer a public (String, CustomBy) constructor.
                constructor = clazz.getConstructor(String.class, CustomBy.class);
                element = (PageElement) constructor.newInstance(desc, finalBy);

            }

            // Platform overrides apply to elements from Mongo as well as from the annotation, and
            // each override again needs exactly one locator string.
            AndroidBy aBy = field.getAnnotation(AndroidBy.class);
            if (aBy != null) {
                element.setAndroidBy(byFromStrings(field.getName(), aBy.css(), aBy.xpath(), aBy.id(), aBy.name(), aBy.accessibilityID()));
            }

            IOSBy iBy = field.getAnnotation(IOSBy.class);
            if (iBy != null) {
                element.setIosBy(byFromStrings(field.getName(), iBy.css(), iBy.xpath(), iBy.id(), iBy.name(), iBy.accessibilityID()));
            }

            ChromeBy cBy = field.getAnnotation(ChromeBy.class);
            if (cBy != null) {
                element.setChromeBy(byFromStrings(field.getName(), cBy.css(), cBy.xpath(), cBy.id(), cBy.name(), cBy.accessibilityID()));
            }

            FirefoxBy fBy = field.getAnnotation(FirefoxBy.class);
            if (fBy != null) {
                element.setFirefoxBy(byFromStrings(field.getName(), fBy.css(), fBy.xpath(), fBy.id(), fBy.name(), fBy.accessibilityID()));
            }

            IEBy ieBy = field.getAnnotation(IEBy.class);
            if (ieBy != null) {
                element.setIEBy(byFromStrings(field.getName(), ieBy.css(), ieBy.xpath(), ieBy.id(), ieBy.name(), ieBy.accessibilityID()));
            }

            field.setAccessible(true);
            field.set(null, element);
            field.setAccessible(false);
        }
        Map<Class<?>, CommonPart> classInstanceMap = new HashMap<>();
        // Initialise every CommonPart field
        for (Field field : getFieldsAnnotatedWith(Part.class)) {
            Class<?> clazz = field.getType();
            Constructor<?> constructor;
            // The constructor is looked up before the cache check, so every Part field type needs
            // a public no-argument constructor.
            constructor = clazz.getConstructor();

            // There is one instance per field type, and all Part fields of the same type share it
            // within this call.
            if (!classInstanceMap.containsKey(clazz)) {
                CommonPart partClass = (CommonPart) constructor.newInstance();
                classInstanceMap.put(clazz, partClass);
            }
            field.setAccessible(true);
            field.set(null, classInstanceMap.get(clazz));
            field.setAccessible(false);
        }

    }

    /**
     * Invokes every static method annotated with a specific annotation
     * @param annotation the annotation class
     * @param args the arguments passed to each method
     * @throws Throwable Generic exceptions
     */
    public static void executeEveryMethodAnnotatedWith(Class<? extends Annotation> annotation, Object... args) throws Throwable{
        for (Method m : getMethodsAnnotatedWith(annotation)) {
            // The first method that throws stops the remaining ones.
            invokeStaticMethod(m, args);
        }
    }

    /**
     * Gets a set of methods annotated with a specific annotation
     * @param annotation the annotation class
     * @return a Set with the declared methods
     */
    public static synchronized Set<Method> getMethodsAnnotatedWith(Class<? extends Annotation> annotation) {
        // Only the first call per annotation scans the classpath; later calls return that same Set
        // object.
        if (annotationMap.containsKey(annotation))
            return annotationMap.get(annotation);

        // Both the test and ta packages are scanned, so annotated methods in the framework itself
        // are found too.
        Set<Method> result = new Reflections(new ConfigurationBuilder()
                .addUrls(ClasspathHelper.forPackage("test"))
                .addUrls(ClasspathHelper.forPackage("ta"))
                .addScanners(new MethodAnnotationsScanner()))
                .getMethodsAnnotatedWith(annotation);

        annotationMap.put(annotation, result);
        return result;
    }

    /**
     * Allows the set a private field value
     * @param fullClassName The full class name
     * @param field the field name
     * @param value the value to set
     * @throws ClassNotFoundException e
     * @throws IllegalAccessException e
     * @throws NoSuchFieldException e
     */
    public static void setStaticPrivateFieldValue(String fullClassName, String field, Object value) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
            // This takes a fully qualified name, unlike the lookups above that prepend "test.",
            // and the field must be static.
            Field f = Class.forName(fullClassName).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
            f.setAccessible(false);

    }
}
