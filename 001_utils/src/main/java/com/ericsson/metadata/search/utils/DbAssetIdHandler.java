/*
 * Writes and removes rows of the asset key table through one connection that the caller supplies,
 * with each call sending its rows as one batch on a single prepared statement. An insert row holds
 * the document id (the root asset's id), the asset id and a JSON key string, and a delete removes
 * every row of a document id. Neither method commits, so the connection's owner decides when the
 * changes take effect.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.assetkey.IdDAO;
import com.tandbergtv.metadatamanager.model.Asset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.postgresql.util.PGobject;

public class DbAssetIdHandler {
	Connection con;
	private static final Logger logger = Logger
			.getLogger(DbAssetIdHandler.class);

	public DbAssetIdHandler(Connection con) {
		this.con = con;

	}

	/**
	 * Each map pairs an asset with its JSON key string, and every entry across all maps becomes
	 * one batched row. An empty list still runs an empty batch.
	 */
	public void executeBatchInsert(List<Map<Asset, String>> batchAssetKeys)
			throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");
		sb.append(IdDAO.assetKeyTable);
		sb.append("(");
		sb.append(IdDAO.documentIdColumn);
		sb.append(",");
		sb.append(IdDAO.assetIdColumn);
		sb.append(",");
		sb.append(IdDAO.keysJsonColumn);
		sb.append(")");
		sb.append(" values (?,?,?)");
		PreparedStatement ps = con.prepareStatement(sb.toString());
		try {
			for (Map<Asset, String> assetKeys : batchAssetKeys) {
				Set<Asset> assets = assetKeys.keySet();
				for (Asset asset : assets) {
					PGobject dataObject = new PGobject();
					// The json type makes the PostgreSQL driver bind the string as a json value
					// rather than plain text.
					dataObject.setType("json");
					dataObject.setValue(assetKeys.get(asset));
					// An asset with no root counts as its own document, so its id fills both
					// columns. For example, child 7 under root 3 gives the row (3, 7, json), and
					// root 3 alone gives (3, 3, json).
					Asset root = (asset.getRoot() != null) ? asset.getRoot()
							: asset;
					ps.setLong(1, root.getId());
					ps.setLong(2, asset.getId());
					ps.setObject(3, dataObject);
					ps.addBatch();
				}
			}

			ps.executeBatch();
		} finally {
			if (ps != null)
				ps.close();
		}
	}

	/**
	 * Each id adds one batched delete that removes all of that document's rows. A null element
	 * fails on unboxing at setLong.
	 */
	public void executeBatchDelete(List<Long> docIds) throws SQLException {

		StringBuilder sb = new StringBuilder();
		sb.append("delete from ");
		sb.append(IdDAO.assetKeyTable);
		sb.append(" where ");
		sb.append(IdDAO.documentIdColumn);
		sb.append("=?");
		PreparedStatement ps = con.prepareStatement(sb.toString());
		try {
			for (Long docId : docIds) {
				ps.setLong(1, docId);
				ps.addBatch();
			}

			ps.executeBatch();
		} finally {
			if (ps != null)
				ps.close();
		}
	}

}
