/*
 * Carries one snapshot of shared viewing state: pointer position, camera polar and azimuthal
 * angles with their final values, zoom, hide and close flags, revert and refresh strings, scroll
 * offsets held as strings, and PDF page and scroll ratios. Every field is public and also has a
 * getter and setter, so callers may write fields directly. No setter checks ranges or converts
 * units. clone gives a copy that later edits to the original do not reach.
 */
package com.lanrara.vsight.fileviewerapp.Models;

public class CollaborationControls implements Cloneable {

    public float x;
    public float y;
    public float polar_angle;
    public float azimuthal_angle;
    public float zoom_ratio;
    /**
     * On a fresh instance, hide and close start false, the numbers start at zero and the strings
     * start null.
     */
    public boolean hide;
    public String revert;
    public String refresh;
    public boolean close;
    /**
     * The scroll offsets are strings, unlike the float ratios below, so any numeric use needs
     * parsing by the reader.
     */
    public String scroll_top;
    public String scroll_left;
    public int pdf_current_page;
    public float page_ratio;
    public float pdf_scroll_ratio;
    public float final_azimuthal_angle;
    public float final_polar_angle;



    /**
     * Object.clone copies each field into a new instance. It works only because the class
     * implements Cloneable; otherwise it throws CloneNotSupportedException. Primitives are copied,
     * and the String fields share their immutable values. Being protected, clone can be called
     * only from this package or from subclasses.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public float getAzimuthal_angle() {
        return azimuthal_angle;
    }

    public float getFinal_azimuthal_angle() {
        return final_azimuthal_angle;
    }

    public float getFinal_polar_angle() {
        return final_polar_angle;
    }

    public float getPage_ratio() {
        return page_ratio;
    }

    public int getPdf_current_page() {
        return pdf_current_page;
    }

    public float getPdf_scroll_ratio() {
        return pdf_scroll_ratio;
    }

    public float getPolar_angle() {
        return polar_angle;
    }

    public String getRefresh() {
        return refresh;
    }

    public String getRevert() {
        return revert;
    }

    public String getScroll_left() {
        return scroll_left;
    }

    public String getScroll_top() {
        return scroll_top;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZoom_ratio() {
        return zoom_ratio;
    }

    public boolean isClose() {
        return close;
    }

    public boolean isHide() {
        return hide;
    }

    public void setAzimuthal_angle(float azimuthal_angle) {
        this.azimuthal_angle = azimuthal_angle;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public void setFinal_azimuthal_angle(float final_azimuthal_angle) {
        this.final_azimuthal_angle = final_azimuthal_angle;
    }

    public void setFinal_polar_angle(float final_polar_angle) {
        this.final_polar_angle = final_polar_angle;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setPage_ratio(float page_ratio) {
        this.page_ratio = page_ratio;
    }

    public void setPdf_current_page(int pdf_current_page) {
        this.pdf_current_page = pdf_current_page;
    }

    public void setPdf_scroll_ratio(float pdf_scroll_ratio) {
        this.pdf_scroll_ratio = pdf_scroll_ratio;
    }

    public void setPolar_angle(float polar_angle) {
        this.polar_angle = polar_angle;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    public void setRevert(String revert) {
        this.revert = revert;
    }

    public void setScroll_left(String scroll_left) {
        this.scroll_left = scroll_left;
    }

    public void setScroll_top(String scroll_top) {
        this.scroll_top = scroll_top;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZoom_ratio(float zoom_ratio) {
        this.zoom_ratio = zoom_ratio;
    }
}
