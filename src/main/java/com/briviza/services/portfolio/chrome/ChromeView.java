package com.briviza.services.portfolio.chrome;

import com.briviza.services.portfolio.utils.FontUtils;

/**
 * Implemented by views that can be styled from a ChromeStyleDescriptor.
 */
public interface ChromeView {
    /**
     * Implementations may apply the style at once or store it for a later bind.
     */
    void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils);
}
