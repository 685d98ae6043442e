/*
 * Mutable bean holding one security report as four ints and four strings, each written and read
 * only through its setter and getter with no checks. Unset strings stay null and unset ints stay
 * 0, so a reader cannot tell an unset int from a stored 0.
 */
package com.google.android.ftgt.model;

public class SP {
    private int vTO0lu;
    private String sR7r27;
    private String s3zb7N;
    private int pwvSjT;
    private String vxeAVo;
    private int jxbkNg;
    private String aao2bC;
    private int j1XdSr;

    public int getVTO0lu() { return vTO0lu; }

    public void setVTO0lu(int vTO0lu) { this.vTO0lu = vTO0lu; }

    public String getSR7r27() { return sR7r27; }

    public void setSR7r27(String sR7r27) { this.sR7r27 = sR7r27; }

    public String getS3zb7N() { return s3zb7N; }

    public void setS3zb7N(String s3zb7N) { this.s3zb7N = s3zb7N; }

    public int getPwvSjT() { return pwvSjT; }

    public void setPwvSjT(int pwvSjT) { this.pwvSjT = pwvSjT; }

    public String getVxeAVo() { return vxeAVo; }

    public void setVxeAVo(String vxeAVo) { this.vxeAVo = vxeAVo; }

    public int getJxbkNg() { return jxbkNg; }

    public void setJxbkNg(int jxbkNg) { this.jxbkNg = jxbkNg; }

    public String getAao2bC() { return aao2bC; }

    public void setAao2bC(String aao2bC) { this.aao2bC = aao2bC; }

    public int getJ1XdSr() { return j1XdSr; }

    public void setJ1XdSr(int j1XdSr) { this.j1XdSr = j1XdSr; }
}
