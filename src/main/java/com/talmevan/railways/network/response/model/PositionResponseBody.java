/*
 * A plain pair of a numeric id and a display name, with public fields.
 */
package com.talmevan.railways.network.response.model;

public class PositionResponseBody {
    public int id;
    public String name;
}
