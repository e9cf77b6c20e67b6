package ru.pelraro.mailapp.markdown.entity;

/**
 * One piece of a parsed markdown text, resolved to the HTML it stands for.
 */
public interface Entity {

    String resolve() throws PrepareEntityException;
}
