/*
 * Stand-in for the host library's asset key DAO: the asset key table's names, and the creation of
 * one unique index per specification in the caller's Hibernate transaction.
 */
package com.tandbergtv.metadatamanager.assetkey;

import java.util.Collection;

import org.hibernate.SessionFactory;

public class IdDAO {

    public static final String assetKeyTable = "mdm_asset_identifier";
    public static final String documentIdColumn = "document_id";
    public static final String assetIdColumn = "asset_id";
    public static final String keysJsonColumn = "keys_json";

    private SessionFactory sessionFactory;

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * One unique index over the json path of each xpath, named from the specification, such as
     * mdm_title_spec_uidx for "Title Spec".
     */
    public void createUniqueIndex(String specName, Collection<String> ttvPaths) {
        StringBuilder sb = new StringBuilder("create unique index mdm_");
        sb.append(specName.toLowerCase().replaceAll("[^a-z0-9]+", "_"));
        sb.append("_uidx on ").append(assetKeyTable).append(" (");
        String separator = "";
        for (String ttvPath : ttvPaths) {
            sb.append(separator).append("(").append(PgQueryBuilder.getJsonPath(ttvPath)).append(")");
            separator = ", ";
        }
        sb.append(")");
        sessionFactory.getCurrentSession().createNativeQuery(sb.toString()).executeUpdate();
    }
}
