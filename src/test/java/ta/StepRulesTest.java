/*
 * Unit checks of StepUtils and ResponseEntity without a run. They cover reading values by dotted
 * field paths with list indexes, replacing $Class::function calls in text, turning JSON primitives
 * into Java values, required and @Optional fields when a body is mapped, and the ICheckable check.
 * Shelf is a recursive model used both for paths and for validation.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.testng.annotations.Test;

import ta.annotations.Optional;
import ta.entities.ResponseEntity;
import ta.exceptions.FailException;
import ta.models.ICheckable;
import ta.utilities.StepUtils;

/**
 * The rules that the API and UI steps rest on: field paths, $Class::function calls, JSON values, checks
 */
public class StepRulesTest {

    static class Shelf implements ICheckable {
        @SerializedName("label")
        String label;
        @SerializedName("boxes")
        List<Shelf> boxes;
        @Optional
        @SerializedName("note")
        String note;

        @Override
        public List<String> isValid() {
            return label == null ? List.of("label is missing") : List.of();
        }
    }

    /**
     * A subclass with a field of its own and no SerializedName, so paths are shown to reach both
     * its own field and the inherited label.
     */
    static class TallShelf extends Shelf {
        String height = "2m";
    }

    @Test
    public void variablePathsFollowFieldsAndListIndexes() throws Exception {
        // boxes[1].boxes[0].label walks from top to the second box b, then to its first box c.
        Shelf shelf = new ResponseEntity("{\"label\":\"top\",\"boxes\":[{\"label\":\"a\",\"boxes\":[]},"
                + "{\"label\":\"b\",\"boxes\":[{\"label\":\"c\",\"boxes\":[]}]}]}", 200, null).getAs(Shelf.class);
        assertEquals(StepUtils.getVariable(shelf, "label"), "top");
        assertEquals(StepUtils.getVariable(shelf, "boxes[1].boxes[0].label"), "c");
        TallShelf tall = new TallShelf();
        tall.label = "tall";
        assertEquals(StepUtils.getVariable(tall, "label"), "tall");
        assertEquals(StepUtils.getVariable(tall, "height"), "2m");
        // A missing field fails with a FailException naming the field and the type where the
        // lookup stopped, Shelf for boxes[0].
        FailException missing = expectThrows(FailException.class, () -> StepUtils.getVariable(shelf, "boxes[0].size"));
        assertTrue(missing.getMessage().contains("No such field: size in type Shelf"), missing.getMessage());
    }

    @Test
    public void functionsAreCalledWithNoneOneOrSeveralArguments() {
        // Functions are looked up by class name under test.functions, and the text around the call
        // is kept.
        assertEquals(StepUtils.findFunctionAndReplace("Hi $Pages::name()!"), "Hi Ada!");
        // Each call in a string is replaced; join with a, b and c gives a-b-c.
        assertEquals(StepUtils.findFunctionAndReplace("$Pages::join(a, b, c) and $Pages::name()"), "a-b-c and Ada");
        // Only the end of the URL is checked, since its start depends on where the pages folder
        // sits.
        assertTrue(StepUtils.findFunctionAndReplace("$Pages::url(index.html)").endsWith("/pages/index.html"));
        assertEquals(StepUtils.findFunctionAndReplace("no call"), "no call");
        // An unknown class and an unknown method fail with different messages.
        assertTrue(expectThrows(FailException.class, () -> StepUtils.findFunctionAndReplace("$Nope::name()"))
                .getMessage().contains("Class test.functions.Nope cannot be found."));
        assertTrue(expectThrows(FailException.class, () -> StepUtils.findFunctionAndReplace("$Pages::nope()"))
                .getMessage().contains("Method Pages.nope cannot be found."));
    }

    @Test
    public void jsonPrimitivesKeepTheirType() {
        // Primitives come back typed: a boolean stays Boolean, the JSON string 3 stays a String,
        // and 3 becomes an Integer.
        assertEquals(StepUtils.getAsAuto(new JsonPrimitive(true)), true);
        assertEquals(StepUtils.getAsAuto(new JsonPrimitive("3")), "3");
        assertEquals(StepUtils.getAsAuto(new JsonPrimitive(3)), 3);
        // Decimals become Float, so 2.5 comes back as 2.5f and 2.5e-1 as 0.25f. A whole number
        // past int range, such as 3000000000, becomes a Long.
        assertEquals(StepUtils.getAsAuto(new JsonPrimitive(2.5)), 2.5f);
        assertEquals(StepUtils.getAsAuto(JsonParser.parseString("3000000000").getAsJsonPrimitive()), 3000000000L);
        assertEquals(StepUtils.getAsAuto(JsonParser.parseString("2.5e-1").getAsJsonPrimitive()), 0.25f);
    }

    @Test
    public void requiredFieldsMustBeThereAndOptionalOnesMayNot() {
        assertEquals(new ResponseEntity("{\"label\":\"x\",\"boxes\":[]}", 200, null).getAs(Shelf.class).label, "x");
        // The inner box has a label but no boxes, and boxes is required, so mapping fails naming
        // that field. note is absent everywhere and causes no failure.
        RuntimeException missing = expectThrows(RuntimeException.class,
                () -> new ResponseEntity("{\"label\":\"x\",\"boxes\":[{\"label\":\"y\"}]}", 200, null).getAs(Shelf.class));
        assertTrue(missing.getMessage().contains("Field boxes is missing"), missing.getMessage());
    }

    @Test
    public void invalidCheckableFailsWithItsErrorsAndTheResponse() {
        // A valid object passes with no error.
        StepUtils.checkICheckable(new ResponseEntity("{\"label\":\"x\",\"boxes\":[]}", 200, null).getAs(Shelf.class), null);
        AssertionError error = expectThrows(AssertionError.class, () -> StepUtils.checkICheckable(new Shelf(), null));
        // The message lists each isValid error on its own line, then the response body, which is
        // null here.
        assertTrue(error.getMessage().contains("Not compliant fields\n  - label is missing\n\nResponse body: null"), error.getMessage());
        // An argument that is not an ICheckable fails with ClassCastException.
        assertThrows(ClassCastException.class, () -> StepUtils.checkICheckable("not checkable", null));
    }
}
