package ta.utilities;

import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

import ta.exceptions.FailException;
import ta.models.ICheckable;

/**
 * Support class for test steps
 *
 */
public class StepUtils {
    private static final Logger log = LoggerFactory.getLogger(StepUtils.class);


    /**
     * Checks a parameter with ICheckable interface
     * and add the response body to the exception message
     * @param obj The ICheckable-derived object
     * @param actualResponse The actual response, to also show to the user
     */
    public static void checkICheckable(Object obj, Response actualResponse) {
        // obj must implement ICheckable; otherwise the cast throws before any assertion.
        List<String> errors = ((ICheckable) obj).isValid();
        boolean isValid = errors.isEmpty();

        StringBuilder errorMessage = new StringBuilder();

        if (!isValid) {
            errorMessage.append("Invalid object structure or data:\nNot compliant fields\n");
            for (String err : errors) {
                errorMessage.append("  - " + err+ "\n");
            }


            errorMessage.append("\nResponse body: ");
            errorMessage.append(actualResponse);
        }

        Assert.assertTrue(isValid, errorMessage.toString());
    }

    /**
     * Gets the Json primitive as the auto type
     * @param primitive the JsonPrimitive
     * @return the auto object
     */
    public static Object getAsAuto(JsonPrimitive primitive) {
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isString()) {
            return primitive.getAsString();
        } else if (primitive.isNumber()) {
            String num = primitive.getAsString();
            // A fraction or an exponent means float: "1.5" and "1e3" give a Float, while "42"
            // gives an Integer.
            boolean isFloat = num.matches("[-+]?[0-9]*\\.[0-9]+") || num.toLowerCase().contains("e");
            if (isFloat) {
                return primitive.getAsFloat();
            } else if (primitive.getAsLong() == primitive.getAsInt()) {
                return primitive.getAsInt();
            } else {
                return primitive.getAsLong();
            }
        } else {
            System.out.println("Unknown json element type");
        }
        return null;
    }

    /**
     * Gets a variable from an object using a string as a dot separated path
     * @param obj the object
     * @param variablePath the path
     * @return the object inside the object
     * @throws Exception Generic exception
     */
    public static Object getVariable (Object obj, String variablePath) throws Exception{
        Object currentObject = obj;

        // The path "order.items[2].name" reads field order, then element 2 of its items list, then
        // field name.
        for (String variable: variablePath.split("\\.")){

            Integer index = null;
            Pattern r = Pattern.compile("(\\w+)\\[(\\d+)]");
            Matcher m = r.matcher(variable);

            if(m.find()) {

                index = Integer.parseInt(m.group(2));
                variable = m.group(1);
            }
            try {
                Field field = null;
                // the field may be declared by a superclass
                for (Class<?> type = currentObject.getClass(); field == null; type = type.getSuperclass()) {
                    try {
                        field = type.getDeclaredField(variable);
                    } catch (NoSuchFieldException e) {
                        // The lookup gives up only after Object has been checked, and the
                        // FailException then names the type the search started from.
                        if (type.getSuperclass() == null) throw e;
                    }
                }
                field.setAccessible(true);
                currentObject = field.get(currentObject);
                field.setAccessible(false);

            } catch (NoSuchFieldException e) {
                throw new FailException("No such field: " + e.getMessage() + " in type " + currentObject.getClass().getSimpleName());
            }

            if (index != null){
                // The field must hold a List, and an out-of-range index throws
                // IndexOutOfBoundsException.
                List<Object> castedList = (List<Object>) currentObject;
                currentObject = castedList.get(index);
            }
        }

        return currentObject;
    }

    /**
     * Find a method call and replaces the call by the result
     * @param string the string to find the method call
     * @return The string with the result instead of the method call
     */
    public static String findFunctionAndReplace(String string) {

        String outputResult = string;

        // This regex detects a string with the following structure
        // $CLASS_NAME::FUNCTION_NAME(PARAM1, PARAM2, PARAM3)
        while (true) {
            // Arguments end at the first closing parenthesis and cannot contain double quotes, so
            // an argument can never hold ')'.
            Pattern p = Pattern.compile("\\$(\\w+)::(\\w+)\\(([^\"]*?)\\)"); // the pattern to search for
            Matcher m = p.matcher(outputResult);

            if (!m.find()){
                return outputResult;
            }

            String className = m.group(1);
            String functionName = m.group(2);
            String[] params = m.group(3).split(",");

            // "()" splits to one empty string and means no arguments. "( )" is a single space
            // instead, which passes one empty string after trimming.
            if (params[0].isEmpty() && params.length <= 1) {
                params = null;
            } else {
                for (int i = 0; i < params.length; i++) {
                    params[i] = params[i].trim();
                }
            }

            String foundCall = m.group(0);
            String result = callFunction(className, functionName, params);
            // The matched call is the first occurrence in the string, so replaceFirst swaps
            // exactly it. The loop ends only once no call pattern remains, so a result that
            // contains one is expanded as well.
            outputResult = outputResult.replaceFirst(Pattern.quote(foundCall), Matcher.quoteReplacement(result));
        }

    }

    public static String callFunction(String className, String functionName, String[] params) throws AssertionError {
        String error = null;

        try {
            Class<?> clazz = Class.forName("test.functions." + className);
            if (params == null) {
                Method method = clazz.getMethod(functionName);
                method.setAccessible(true);
                // Functions live in test.functions and must be public and static. With no
                // arguments, a no-argument overload is required.
                return method.invoke(null).toString();
            }


            try {
                Method method = clazz.getMethod(functionName, String[].class);
                method.setAccessible(true);
                // The cast passes the array as one String[] argument instead of spreading it over
                // varargs.
                return method.invoke(null, (Object) params).toString();
            } catch (NoSuchMethodException e) {
                log.debug("Didn't find a method {} that accepts a String[], trying with String", functionName);
                // The single String overload is a fallback only when exactly one argument was
                // given.
                if (params.length == 1) {
                    Method method = clazz.getMethod(functionName, String.class);
                    method.setAccessible(true);
                    return method.invoke(null, params[0]).toString();
                }
                throw e;
            }
        } catch (ClassNotFoundException e) {
            error = "Class test.functions." + className + " cannot be found.";
        } catch (NoSuchMethodException e) {
            error = "Method " + className + "." + functionName + " cannot be found.";
        } catch (IllegalAccessException e) {
            error = className + "." + functionName + " can't be accessed.";
        } catch (IllegalArgumentException e) {
            error = "Invalid number or type of parameters for " + className + "." + functionName;
        } catch (InvocationTargetException e) {
            // Assertion failures in the function propagate unchanged, so they still fail the test
            // as assertions.
            if (e.getCause() instanceof AssertionError) {
                throw (AssertionError) e.getCause();
            }
            error = e.getCause().getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        }

        throw new FailException(error);
    }

}
