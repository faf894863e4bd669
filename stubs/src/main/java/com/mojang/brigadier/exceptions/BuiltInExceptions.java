// Replacement for Mojang brigadier: the built-in error kinds with English messages.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import java.util.function.Function;

public class BuiltInExceptions implements BuiltInExceptionProvider {
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_LOW = bound("Double", "less");
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_HIGH = bound("Double", "more");
    private static final Dynamic2CommandExceptionType FLOAT_TOO_LOW = bound("Float", "less");
    private static final Dynamic2CommandExceptionType FLOAT_TOO_HIGH = bound("Float", "more");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = bound("Integer", "less");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = bound("Integer", "more");
    private static final Dynamic2CommandExceptionType LONG_TOO_LOW = bound("Long", "less");
    private static final Dynamic2CommandExceptionType LONG_TOO_HIGH = bound("Long", "more");
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = dynamic(v -> "Expected literal " + v);
    private static final DynamicCommandExceptionType READER_INVALID_ESCAPE =
        dynamic(v -> "Invalid escape sequence '" + v + "' in quoted string");
    private static final DynamicCommandExceptionType READER_INVALID_BOOL =
        dynamic(v -> "Invalid bool, expected true or false but found '" + v + "'");
    private static final DynamicCommandExceptionType READER_INVALID_INT = dynamic(v -> "Invalid integer '" + v + "'");
    private static final DynamicCommandExceptionType READER_INVALID_LONG = dynamic(v -> "Invalid long '" + v + "'");
    private static final DynamicCommandExceptionType READER_INVALID_DOUBLE = dynamic(v -> "Invalid double '" + v + "'");
    private static final DynamicCommandExceptionType READER_INVALID_FLOAT = dynamic(v -> "Invalid float '" + v + "'");
    private static final DynamicCommandExceptionType READER_EXPECTED_SYMBOL = dynamic(v -> "Expected '" + v + "'");
    private static final DynamicCommandExceptionType DISPATCHER_PARSE_EXCEPTION =
        dynamic(v -> "Could not parse command: " + v);
    private static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE =
        simple("Expected quote to start a string");
    private static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    private static final SimpleCommandExceptionType READER_EXPECTED_BOOL = simple("Expected bool");
    private static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
    private static final SimpleCommandExceptionType READER_EXPECTED_LONG = simple("Expected long");
    private static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = simple("Expected double");
    private static final SimpleCommandExceptionType READER_EXPECTED_FLOAT = simple("Expected float");
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown command");
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT =
        simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR =
        simple("Expected whitespace to end one argument, but found trailing data");

    private static Dynamic2CommandExceptionType bound(String kind, String relation) {
        return new Dynamic2CommandExceptionType((found, limit) ->
            new LiteralMessage(kind + " must not be " + relation + " than " + limit + ", found " + found));
    }

    private static DynamicCommandExceptionType dynamic(Function<Object, String> text) {
        return new DynamicCommandExceptionType(v -> new LiteralMessage(text.apply(v)));
    }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_TOO_LOW; }
    public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_TOO_HIGH; }
    public Dynamic2CommandExceptionType floatTooLow() { return FLOAT_TOO_LOW; }
    public Dynamic2CommandExceptionType floatTooHigh() { return FLOAT_TOO_HIGH; }
    public Dynamic2CommandExceptionType integerTooLow() { return INTEGER_TOO_LOW; }
    public Dynamic2CommandExceptionType integerTooHigh() { return INTEGER_TOO_HIGH; }
    public Dynamic2CommandExceptionType longTooLow() { return LONG_TOO_LOW; }
    public Dynamic2CommandExceptionType longTooHigh() { return LONG_TOO_HIGH; }
    public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
    public DynamicCommandExceptionType readerInvalidEscape() { return READER_INVALID_ESCAPE; }
    public DynamicCommandExceptionType readerInvalidBool() { return READER_INVALID_BOOL; }
    public DynamicCommandExceptionType readerInvalidInt() { return READER_INVALID_INT; }
    public DynamicCommandExceptionType readerInvalidLong() { return READER_INVALID_LONG; }
    public DynamicCommandExceptionType readerInvalidDouble() { return READER_INVALID_DOUBLE; }
    public DynamicCommandExceptionType readerInvalidFloat() { return READER_INVALID_FLOAT; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return READER_EXPECTED_SYMBOL; }
    public DynamicCommandExceptionType dispatcherParseException() { return DISPATCHER_PARSE_EXCEPTION; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return READER_EXPECTED_START_OF_QUOTE; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return READER_EXPECTED_END_OF_QUOTE; }
    public SimpleCommandExceptionType readerExpectedBool() { return READER_EXPECTED_BOOL; }
    public SimpleCommandExceptionType readerExpectedInt() { return READER_EXPECTED_INT; }
    public SimpleCommandExceptionType readerExpectedLong() { return READER_EXPECTED_LONG; }
    public SimpleCommandExceptionType readerExpectedDouble() { return READER_EXPECTED_DOUBLE; }
    public SimpleCommandExceptionType readerExpectedFloat() { return READER_EXPECTED_FLOAT; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return DISPATCHER_UNKNOWN_COMMAND; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return DISPATCHER_UNKNOWN_ARGUMENT; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR; }
}
