/*
 * Certificates for a training plan, as listed by the certificates endpoint.
 */
package com.jalvidor.base.common.entity;

import java.util.List;

/**
 * 培训计划的证书
 */
public class CertificateList {

    public List<Item> items;

    public static class Item {
        public String certificate_img_url;
        /**
         * 证书是否仍在有效期内
         */
        public boolean is_validity;
    }
}
