/*
 * Mutable bean that holds one fingerprint report as five scalar values and two lists of Property
 * pairs, filled through its setters. Nothing is validated: strings and lists start as null and
 * ints as 0 until set. Each list setter keeps the reference it is given, so later changes to that
 * list show through the getter.
 */
package com.google.android.ftgt.model;

import java.util.List;

public class FP {
    private String agEtrp;
    private String xSXrzM;
    private String zEdmjI;
    private int ncl36L;
    private int oPgYn2;
    private String p6sPbF;
    private List<Property> nuZbEa;
    private List<Property> zEZqOp;

    public String getAgEtrp() { return agEtrp; }

    public void setAgEtrp(String agEtrp) { this.agEtrp = agEtrp; }

    public String getXSXrzM() { return xSXrzM; }

    public void setXSXrzM(String xSXrzM) { this.xSXrzM = xSXrzM; }

    public String getzEdmjI() { return zEdmjI; }

    public void setzEdmjI(String zEdmjI) { this.zEdmjI = zEdmjI; }

    public int getNcl36L() { return ncl36L; }

    public void setNcl36L(int ncl36L) { this.ncl36L = ncl36L; }

    public int getoPgYn2() { return oPgYn2; }

    public void setoPgYn2(int oPgYn2) { this.oPgYn2 = oPgYn2; }

    public String getP6sPbF() { return p6sPbF; }

    public void setP6sPbF(String p6sPbF) { this.p6sPbF = p6sPbF; }

    public List<Property> getNuZbEa() { return nuZbEa; }

    public void setNuZbEa(List<Property> nuZbEa) { this.nuZbEa = nuZbEa; }

    public List<Property> getzEZqOp() { return zEZqOp; }

    public void setzEZqOp(List<Property> zEZqOp) { this.zEZqOp = zEZqOp; }
}
