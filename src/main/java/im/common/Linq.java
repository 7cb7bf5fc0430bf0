package im.common;

/**
 * Declares a class with no members.
 */
public class Linq
{}
