-- Stand-in database: the tables of schema wfs that the sync tools read and write.
create table if not exists wfs.mdm_metadata (document_id bigint primary key, document xml);
create table if not exists wfs.pmm_title (id_ bigint primary key, mdmdocid bigint, titlestatusid int, originaltitle_id bigint);
create table if not exists wfs.mdm_asset_identifier (document_id bigint not null, asset_id bigint primary key, keys_json json);
