// Replacement for Mojang brigadier: the set of built-in error kinds used by the reader, argument types and dispatcher.
package com.mojang.brigadier.exceptions;

public interface BuiltInExceptionProvider {
    Dynamic2CommandExceptionType doubleTooLow();
    Dynamic2CommandExceptionType doubleTooHigh();
    Dynamic2CommandExceptionType floatTooLow();
    Dynamic2CommandExceptionType floatTooHigh();
    Dynamic2CommandExceptionType integerTooLow();
    Dynamic2CommandExceptionType integerTooHigh();
    Dynamic2CommandExceptionType longTooLow();
    Dynamic2CommandExceptionType longTooHigh();
    DynamicCommandExceptionType literalIncorrect();
    DynamicCommandExceptionType readerInvalidEscape();
    DynamicCommandExceptionType readerInvalidBool();
    DynamicCommandExceptionType readerInvalidInt();
    DynamicCommandExceptionType readerInvalidLong();
    DynamicCommandExceptionType readerInvalidDouble();
    DynamicCommandExceptionType readerInvalidFloat();
    DynamicCommandExceptionType readerExpectedSymbol();
    DynamicCommandExceptionType dispatcherParseException();
    SimpleCommandExceptionType readerExpectedStartOfQuote();
    SimpleCommandExceptionType readerExpectedEndOfQuote();
    SimpleCommandExceptionType readerExpectedBool();
    SimpleCommandExceptionType readerExpectedInt();
    SimpleCommandExceptionType readerExpectedLong();
    SimpleCommandExceptionType readerExpectedDouble();
    SimpleCommandExceptionType readerExpectedFloat();
    SimpleCommandExceptionType dispatcherUnknownCommand();
    SimpleCommandExceptionType dispatcherUnknownArgument();
    SimpleCommandExceptionType dispatcherExpectedArgumentSeparator();
}
