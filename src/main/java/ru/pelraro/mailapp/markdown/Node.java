package ru.pelraro.mailapp.markdown;

/**
 * A piece of a markdown text as the parser split it.
 */
public abstract class Node {
}
