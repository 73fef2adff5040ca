package com.googlecode.elvora;

/**
 * The operations an item listener fires on: loading (INPUT), saving (OUTPUT) or both (ALL).
 */
public enum ListenerTarget
{
    ALL,
    INPUT,
    OUTPUT
}
