package ru.pelraro.mailapp.markdown;

/**
 * A node of a known kind ({@link EntityFactory} tells the kinds apart by id) with its value: the
 * variable's uri for a variable, the text for plain text.
 */
public class ValueNode extends Node {

    public static final int VARIABLE = 0;
    public static final int TEXT = 1;
    public static final int LITERAL = 2;
    public static final int LINK = 3;
    public static final int LINE_BREAK = 4;

    public final int id;
    public final Object value;

    public ValueNode(int id, Object value) {
        this.id = id;
        this.value = value;
    }
}
