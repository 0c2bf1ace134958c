/*
 * Stand-in for the FlexLM licence client: its constants interface, which the vendor info classes
 * implement. The project reads none of its constants, so it holds none.
 */
package com.macrovision.flexlm;

public interface FlexlmConstants
{
}
