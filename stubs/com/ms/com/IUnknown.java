/*
 * Stand-in for the Microsoft JVM's COM base interface, which every COM interface written in Java
 * extends.
 */
package com.ms.com;

public interface IUnknown
{
}
