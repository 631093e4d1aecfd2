/*
 * Stores the app's data in one SQLite database of eleven tables. Each table has a nested holder of
 * column-name constants and a CREATE TABLE IF NOT EXISTS statement built from them. The
 * constructor builds a DbHelper, and open() asks it for a writable database kept in mDb. Every
 * insert, select and raw query then goes through mDb, so open() must come first and close() last.
 * Insert methods copy their arguments into ContentValues, and select methods return cursors over
 * every row and column. The drop and timestamp-update methods run SQL on a caller-supplied
 * database, then rerun onCreate to rebuild any table that is missing.
 */
package com.pelvitec.carserverapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase {

	/**
	 * File name the helper opens or creates in the app's database directory.
	 */
	private static final String DB_NAME = "CarServerDB";
	/**
	 * Schema version handed to the helper; onUpgrade has an empty body, so raising this number
	 * leaves the tables of an existing database as they are.
	 */
	private static final int DB_VERSION = 1;

	Context mContext = null;
	/**
	 * Static, so each new DataBase replaces it and every instance shares the helper made most
	 * recently.
	 */
	static DbHelper mDbHelper;
	/**
	 * Assigned only in open(); it stays null until then, so any insert, select or close called
	 * earlier fails with a NullPointerException.
	 */
	SQLiteDatabase mDb;

	/**
	 * Column names for the filiali table; "_id" is the name Android's CursorAdapter expects for a
	 * row id column.
	 */
	static class FilialiMetaData {
		static final String FILIALI_TABLE = "filiali";
		static final String ID = "_id";
		static final String DE_FILIALE = "de_filiale";
		static final String DE_INDIRIZZO = "de_indirizzo";
		static final String DE_CAP = "de_cap";
		static final String DE_CITTA = "de_citta";
		static final String DE_TELEFONO = "de_telefono";
		static final String DE_COORDINATE = "de_coordinate";
	}

	/**
	 * Every column except _id is text, so values come back as strings; IF NOT EXISTS lets onCreate
	 * run again after a single table is dropped without failing on the tables that remain.
	 */
	private static final String FILIALI_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ FilialiMetaData.FILIALI_TABLE
			+ " ("
			+ FilialiMetaData.ID
			+ " integer primary key autoincrement, "
			+ FilialiMetaData.DE_FILIALE
			+ " text, "
			+ FilialiMetaData.DE_INDIRIZZO
			+ " text, "
			+ FilialiMetaData.DE_CAP
			+ " text, "
			+ FilialiMetaData.DE_CITTA
			+ " text, "
			+ FilialiMetaData.DE_TELEFONO
			+ " text, "
			+ FilialiMetaData.DE_COORDINATE + " text);";

	/**
	 * Column names for the comunicazioni table; flag_lettura is stored as text, not as a boolean
	 * or number.
	 */
	static class ComunicazioniMetaData {
		static final String COMUNICAZIONI_TABLE = "comunicazioni";
		static final String ID = "_id";
		static final String ID_COMUNICAZIONE = "id_comunicazione";
		static final String FLAG_LETTURA = "flag_lettura";
	}

	private static final String COMUNICAZIONI_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ ComunicazioniMetaData.COMUNICAZIONI_TABLE
			+ " ("
			+ ComunicazioniMetaData.ID
			+ " integer primary key autoincrement, "
			+ ComunicazioniMetaData.ID_COMUNICAZIONE
			+ " text, "
			+ ComunicazioniMetaData.FLAG_LETTURA + " text);";

	/**
	 * Column names for the faq table, pairing each question with its answer.
	 */
	static class FaqMetaData {
		static final String FAQ_TABLE = "faq";
		static final String ID = "_id";
		static final String DE_DOMANDA = "de_domanda";
		static final String DE_RISPOSTA = "de_risposta";
	}

	private static final String FAQ_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ FaqMetaData.FAQ_TABLE + " (" + FaqMetaData.ID
			+ " integer primary key autoincrement, " + FaqMetaData.DE_DOMANDA
			+ " text, " + FaqMetaData.DE_RISPOSTA + " text);";

	/**
	 * Column names for the manuale table, one title and one body per row.
	 */
	static class ManualeMetaData {
		static final String MANUALE_TABLE = "manuale";
		static final String ID = "_id";
		static final String DE_TITOLO = "de_titolo";
		static final String DE_MANUALE = "de_manuale";
	}

	private static final String MANUALE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ ManualeMetaData.MANUALE_TABLE
			+ " ("
			+ ManualeMetaData.ID
			+ " integer primary key autoincrement, "
			+ ManualeMetaData.DE_TITOLO
			+ " text, "
			+ ManualeMetaData.DE_MANUALE + " text);";

	/**
	 * The SQL names differ from the constant names (ID_NEWS is "de_idnews", ICON_NEWS is
	 * "de_iconews"), so code reading cursors should use these constants.
	 */
	static class ImmaginiNewsMetaData {
		static final String IMGNEWS_TABLE = "immagininews";
		static final String ID = "_id";
		static final String ID_NEWS = "de_idnews";
		static final String ICON_NEWS = "de_iconews";
		static final String TITOLO_NEWS = "de_titolonews";
	}

	private static final String IMGNEWS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ ImmaginiNewsMetaData.IMGNEWS_TABLE
			+ " ("
			+ ImmaginiNewsMetaData.ID
			+ " integer primary key autoincrement, "
			+ ImmaginiNewsMetaData.ID_NEWS
			+ " text, "
			+ ImmaginiNewsMetaData.ICON_NEWS
			+ " text, "
			+ ImmaginiNewsMetaData.TITOLO_NEWS + " text);";

	/**
	 * Column names for the timestamp table, where each row links a table name to a download time.
	 */
	static class TimeStampMetaData {
		static final String TIMESTAMP_TABLE = "timestamp";
		static final String ID = "_id";
		static final String NOME_TABELLA = "nome_tabella";
		static final String DATA_DOWNLOAD = "data_download";
	}

	/**
	 * "long" is not a built-in SQLite type name and contains none of the affinity keywords, so
	 * data_download gets NUMERIC affinity and whole numbers are stored as integers.
	 */
	private static final String TIMESTAMP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TimeStampMetaData.TIMESTAMP_TABLE
			+ " ("
			+ TimeStampMetaData.ID
			+ " integer primary key autoincrement, "
			+ TimeStampMetaData.NOME_TABELLA
			+ " text, "
			+ TimeStampMetaData.DATA_DOWNLOAD + " long);";

	/**
	 * Column names for the cartacarburante table; the litres and amount columns are text, so ORDER
	 * BY on them compares strings, and "9" sorts after "10".
	 */
	static class CartaCarburanteMetaData {
		static final String CARTACARBURANTE_TABLE = "cartacarburante";
		static final String ID = "_id";
		static final String CC_DATA = "cc_data";
		static final String CC_LITRI = "cc_litri";
		static final String CC_ID = "cc_id";
		static final String CC_IMPORTO = "cc_importo";
	}

	private static final String CARTACARBURANTE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ CartaCarburanteMetaData.CARTACARBURANTE_TABLE
			+ " ("
			+ CartaCarburanteMetaData.ID
			+ " integer primary key autoincrement, "
			+ CartaCarburanteMetaData.CC_DATA
			+ " text, "
			+ CartaCarburanteMetaData.CC_LITRI
			+ " text, "
			+ CartaCarburanteMetaData.CC_ID
			+ " text, "
			+ CartaCarburanteMetaData.CC_IMPORTO + " text);";
	
	/**
	 * Column names for the fatture table; date, number and amount are all stored as text.
	 */
	static class FattureMetaData {
		static final String FATTURE_TABLE = "fatture";
		static final String ID = "_id";
		static final String FATT_DATA = "fatt_data";
		static final String FATT_NUMERO = "fatt_numero";
		static final String FATT_IMPORTO = "fatt_importo";
	}

	private static final String FATTURE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ FattureMetaData.FATTURE_TABLE
			+ " ("
			+ FattureMetaData.ID
			+ " integer primary key autoincrement, "
			+ FattureMetaData.FATT_DATA
			+ " text, "
			+ FattureMetaData.FATT_NUMERO
			+ " text, "
			+ FattureMetaData.FATT_IMPORTO + " text);";

	/**
	 * Column names for the sinistriarchiviati table; sxArch_id holds an id supplied by the caller,
	 * separate from the autoincrement _id.
	 */
	static class SinistriArchiviatiMetaData {
		static final String SINISTRIARCHIVIATI_TABLE = "sinistriarchiviati";
		static final String ID = "_id";
		static final String SXAR_ID = "sxArch_id";
		static final String SXAR_DATA = "sxArch_data";
		static final String SXAR_LUOGO = "sxArch_luogo";
	}

	private static final String SINISTRIARCHIVIATI_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SinistriArchiviatiMetaData.SINISTRIARCHIVIATI_TABLE
			+ " ("
			+ SinistriArchiviatiMetaData.ID
			+ " integer primary key autoincrement, "
			+ SinistriArchiviatiMetaData.SXAR_ID
			+ " text, "
			+ SinistriArchiviatiMetaData.SXAR_DATA
			+ " text, "
			+ SinistriArchiviatiMetaData.SXAR_LUOGO + " text);";

	/**
	 * The table name is "sinistricorso", shorter than the constant name, which matters when
	 * writing raw SQL for generalQuery.
	 */
	static class SinistriInCorsoMetaData {
		static final String SINISTRIINCORSO_TABLE = "sinistricorso";
		static final String ID = "_id";
		static final String SX_ID = "sx_id";
		static final String SX_DATA = "sx_data";
		static final String SX_LUOGO = "sx_luogo";
	}

	private static final String SINISTRIINCORSO_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SinistriInCorsoMetaData.SINISTRIINCORSO_TABLE
			+ " ("
			+ SinistriInCorsoMetaData.ID
			+ " integer primary key autoincrement, "
			+ SinistriInCorsoMetaData.SX_ID
			+ " text, "
			+ SinistriInCorsoMetaData.SX_DATA
			+ " text, "
			+ SinistriInCorsoMetaData.SX_LUOGO + " text);";

	/**
	 * Column names for the multe table; the amount is stored as text.
	 */
	static class MulteMetaData {
		static final String MULTE_TABLE = "multe";
		static final String ID = "_id";
		static final String MULTA_ID = "multa_id";
		static final String MULTA_DATA = "multa_data";
		static final String MULTA_IMPORTO = "multa_importo";
	}

	private static final String MULTE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ MulteMetaData.MULTE_TABLE
			+ " ("
			+ MulteMetaData.ID
			+ " integer primary key autoincrement, "
			+ MulteMetaData.MULTA_ID
			+ " text, "
			+ MulteMetaData.MULTA_DATA
			+ " text, "
			+ MulteMetaData.MULTA_IMPORTO + " text);";


	/**
	 * Only builds the helper; SQLiteOpenHelper opens no file until getWritableDatabase is called
	 * in open().
	 */
	public DataBase(Context ctx) {
		mContext = ctx;
		mDbHelper = new DbHelper(ctx, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The first call on a new device creates the file and runs DbHelper.onCreate; SQLiteOpenHelper
	 * throws SQLiteException if the database cannot be opened for writing.
	 */
	public void open() {
		mDb = mDbHelper.getWritableDatabase();
	}

	/**
	 * Closes only the SQLiteDatabase in mDb; cursors returned earlier should be closed before this
	 * call.
	 */
	public void close() {
		mDb.close();
	}
	
	/**
	 * Each "?" in sql is bound in order to the next entry of selectArg, which may be null when
	 * there are no placeholders; the caller must close the cursor.
	 */
	public Cursor generalQuery(String sql,String [] selectArg){
		return mDb.rawQuery(sql,selectArg);
	}

	/**
	 * Acts on the _db argument, not on mDb; the version numbers are passed along, and
	 * onUpgradeDrop never reads them.
	 */
	public void dropTable(SQLiteDatabase _db, int oldVersion, int newVersion,
			String nomeTabella) {
		mDbHelper.onUpgradeDrop(_db, oldVersion, newVersion, nomeTabella);
	}

	/**
	 * Passes every argument unchanged to the helper; see onUpgradeUpdateTimeStamp for how the SQL
	 * text is built.
	 */
	public void updateTableTimeStamp(SQLiteDatabase _db, int oldVersion,
			int newVersion, String nomeTabella, String nomeCampoDaModif,
			Long valoreCampoDaModif, String campoWhere, String valoreWhere) {
		mDbHelper.onUpgradeUpdateTimeStamp(_db, oldVersion, newVersion,
				nomeTabella, nomeCampoDaModif, valoreCampoDaModif, campoWhere,
				valoreWhere);
	}

	/**
	 * A null argument is stored as SQL NULL; insert returns the new row id or -1, and this method
	 * ignores that value, so callers cannot tell whether the row was added.
	 */
	public void insertFiliale(String de_filiale, String de_indirizzo,
			String de_cap, String de_citta, String de_telefono,
			String de_coordinate) {
		ContentValues cv = new ContentValues();
		cv.put(FilialiMetaData.DE_FILIALE, de_filiale);
		cv.put(FilialiMetaData.DE_INDIRIZZO, de_indirizzo);
		cv.put(FilialiMetaData.DE_CAP, de_cap);
		cv.put(FilialiMetaData.DE_CITTA, de_citta);
		cv.put(FilialiMetaData.DE_TELEFONO, de_telefono);
		cv.put(FilialiMetaData.DE_COORDINATE, de_coordinate);
		mDb.insert(FilialiMetaData.FILIALI_TABLE, null, cv);
	}

	/**
	 * With every clause null this is SELECT * FROM filiali with no ORDER BY, so SQLite does not
	 * fix the order of the rows.
	 */
	public Cursor selectFiliali() {
		return mDb.query(FilialiMetaData.FILIALI_TABLE, null, null, null, null,
				null, null);
	}

	public void insertComunicazioni(String id_comunicazione,
			String flag_lettura) {
		ContentValues cv = new ContentValues();
		cv.put(ComunicazioniMetaData.ID_COMUNICAZIONE, id_comunicazione);
		cv.put(ComunicazioniMetaData.FLAG_LETTURA, flag_lettura);
		mDb.insert(ComunicazioniMetaData.COMUNICAZIONI_TABLE, null, cv);
	}

	public Cursor selectComunicazioni() {
		return mDb.query(ComunicazioniMetaData.COMUNICAZIONI_TABLE, null, null,
				null, null, null, null);
	}

	public void insertFaq(String de_domanda, String de_risposta) {
		ContentValues cv = new ContentValues();
		cv.put(FaqMetaData.DE_DOMANDA, de_domanda);
		cv.put(FaqMetaData.DE_RISPOSTA, de_risposta);
		mDb.insert(FaqMetaData.FAQ_TABLE, null, cv);
	}

	public Cursor selectFaq() {
		return mDb.query(FaqMetaData.FAQ_TABLE, null, null, null, null, null,
				null);
	}

	public void insertManuale(String de_titolo, String de_manuale) {
		ContentValues cv = new ContentValues();
		cv.put(ManualeMetaData.DE_TITOLO, de_titolo);
		cv.put(ManualeMetaData.DE_MANUALE, de_manuale);
		mDb.insert(ManualeMetaData.MANUALE_TABLE, null, cv);
	}

	public Cursor selectManuale() {
		return mDb.query(ManualeMetaData.MANUALE_TABLE, null, null, null, null,
				null, null);
	}

	public void insertImmaginiNews(String de_idnews, String de_iconnews,
			String de_titolonews) {
		ContentValues cv = new ContentValues();
		cv.put(ImmaginiNewsMetaData.ID_NEWS, de_idnews);
		cv.put(ImmaginiNewsMetaData.ICON_NEWS, de_iconnews);
		cv.put(ImmaginiNewsMetaData.TITOLO_NEWS, de_titolonews);
		mDb.insert(ImmaginiNewsMetaData.IMGNEWS_TABLE, null, cv);
	}

	public Cursor selectImmaginiNews() {
		return mDb.query(ImmaginiNewsMetaData.IMGNEWS_TABLE, null, null, null,
				null, null, null);
	}

	/**
	 * data_download is a Long, so a null is stored as SQL NULL, not as zero.
	 */
	public void insertTimeStamp(String nome_tabella, Long data_download) {
		ContentValues cv = new ContentValues();
		cv.put(TimeStampMetaData.NOME_TABELLA, nome_tabella);
		cv.put(TimeStampMetaData.DATA_DOWNLOAD, data_download);
		mDb.insert(TimeStampMetaData.TIMESTAMP_TABLE, null, cv);
	}

	public Cursor selectTimeStamp() {
		return mDb.query(TimeStampMetaData.TIMESTAMP_TABLE, null, null, null,
				null, null, null);
	}

	// Query generica per recuperare il timestamp di una tabella
	public Cursor selectSingleTimeStamp(String table, String[] columns,
			String selection, String[] selectArg, String groupBy,
			String having, String orderBy, String limit) {
		// Passes every argument straight to SQLiteDatabase.query, so any table can be read; for
		// example, table "timestamp", selection "nome_tabella = ?" and limit "1" return at most
		// one matching row.
		return mDb.query(table, columns, selection, selectArg, groupBy, having,
				orderBy, limit);
	}

	/**
	 * All four values are stored as text in the order date, litres, id, amount, which differs from
	 * the order of the CREATE statement.
	 */
	public void insertCartaCarburante(String cc_data, String cc_litri,
			String cc_id, String cc_importo) {
		ContentValues cv = new ContentValues();
		cv.put(CartaCarburanteMetaData.CC_DATA, cc_data);
		cv.put(CartaCarburanteMetaData.CC_LITRI, cc_litri);
		cv.put(CartaCarburanteMetaData.CC_ID, cc_id);
		cv.put(CartaCarburanteMetaData.CC_IMPORTO, cc_importo);
		mDb.insert(CartaCarburanteMetaData.CARTACARBURANTE_TABLE, null, cv);
	}

	public Cursor selectCartaCarburante() {
		return mDb.query(CartaCarburanteMetaData.CARTACARBURANTE_TABLE, null,
				null, null, null, null, null);
	}

	
	public void insertFatture(String ft_data, String ft_numero,
			String ft_importo) {
		ContentValues cv = new ContentValues();
		cv.put(FattureMetaData.FATT_DATA, ft_data);
		cv.put(FattureMetaData.FATT_NUMERO, ft_numero);
		cv.put(FattureMetaData.FATT_IMPORTO, ft_importo);
		mDb.insert(FattureMetaData.FATTURE_TABLE, null, cv);
	}

	public Cursor selectFatture() {
		return mDb.query(FattureMetaData.FATTURE_TABLE, null, null,
				null, null, null, null);
	}


	/**
	 * Fills multa_id, multa_data and multa_importo; _id is assigned by SQLite.
	 */
	public void insertMulte(String ml_id, String ml_data, String ml_importo) {
		ContentValues cv = new ContentValues();
		cv.put(MulteMetaData.MULTA_ID, ml_id);
		cv.put(MulteMetaData.MULTA_DATA, ml_data);
		cv.put(MulteMetaData.MULTA_IMPORTO, ml_importo);
		mDb.insert(MulteMetaData.MULTE_TABLE, null, cv);
	}

	public Cursor selectMulte() {
		return mDb.query(MulteMetaData.MULTE_TABLE, null, null, null, null,
				null, null);
	}

	/**
	 * The id argument goes to sxArch_id; the row's _id is still generated by autoincrement.
	 */
	public void insertSinistriArchiviati(String id, String data, String luogo) {
		ContentValues cv = new ContentValues();
		cv.put(SinistriArchiviatiMetaData.SXAR_ID, id);
		cv.put(SinistriArchiviatiMetaData.SXAR_DATA, data);
		cv.put(SinistriArchiviatiMetaData.SXAR_LUOGO, luogo);
		mDb.insert(SinistriArchiviatiMetaData.SINISTRIARCHIVIATI_TABLE, null,
				cv);
	}

	public Cursor selectSinistriArchiviati() {
		return mDb.query(SinistriArchiviatiMetaData.SINISTRIARCHIVIATI_TABLE,
				null, null, null, null, null, null);
	}

	/**
	 * Same layout as the archived table, but rows go into "sinistricorso".
	 */
	public void insertSinistriInCorso(String id, String data, String luogo) {
		ContentValues cv = new ContentValues();
		cv.put(SinistriInCorsoMetaData.SX_ID, id);
		cv.put(SinistriInCorsoMetaData.SX_DATA, data);
		cv.put(SinistriInCorsoMetaData.SX_LUOGO, luogo);
		mDb.insert(SinistriInCorsoMetaData.SINISTRIINCORSO_TABLE, null, cv);
	}

	public Cursor selectSinistriInCorso() {
		return mDb.query(SinistriInCorsoMetaData.SINISTRIINCORSO_TABLE,
				null, null, null, null, null, null);
	}

	/**
	 * An inner class, so each helper holds a reference to the DataBase that created it, even
	 * though the field is static.
	 */
	public class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * SQLiteOpenHelper calls this only when the file is first created; the two upgrade methods
		 * below also call it directly to rebuild tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(FILIALI_TABLE_CREATE);
			_db.execSQL(FAQ_TABLE_CREATE);
			_db.execSQL(MANUALE_TABLE_CREATE);
			_db.execSQL(IMGNEWS_TABLE_CREATE);
			_db.execSQL(COMUNICAZIONI_TABLE_CREATE);
			_db.execSQL(TIMESTAMP_TABLE_CREATE);
			_db.execSQL(CARTACARBURANTE_TABLE_CREATE);
			_db.execSQL(FATTURE_TABLE_CREATE);
			_db.execSQL(MULTE_TABLE_CREATE);
			_db.execSQL(SINISTRIARCHIVIATI_TABLE_CREATE);
			_db.execSQL(SINISTRIINCORSO_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * nomeTabella is pasted into the SQL without quoting; for "faq", the faq table is dropped
		 * and then recreated empty by onCreate, and every other table keeps its rows.
		 */
		public void onUpgradeDrop(SQLiteDatabase _db, int oldVersion,
				int newVersion, String nomeTabella) {

			_db.execSQL("DROP TABLE IF EXISTS " + nomeTabella);
			onCreate(_db);
		}

		/**
		 * Builds the UPDATE by string concatenation, so valoreWhere must carry its own quotes when
		 * it is text; for example, timestamp, data_download, 1000, nome_tabella and "'faq'" give
		 * UPDATE timestamp SET data_download = 1000 WHERE nome_tabella = 'faq'.
		 */
		public void onUpgradeUpdateTimeStamp(SQLiteDatabase _db,
				int oldVersion, int newVersion, String nomeTabella,
				String nomeCampoDaModif, Long valoreCampoDaModif,
				String campoWhere, String valoreWhere) {
			// A null valoreCampoDaModif becomes the text "null", which stores SQL NULL.
			_db.execSQL("UPDATE " + nomeTabella + " SET " + nomeCampoDaModif
					+ " = " + valoreCampoDaModif + " WHERE " + campoWhere
					+ " = " + valoreWhere);
			// All tables exist at this point, so this call only recreates a table that is missing
			// and leaves the updated rows untouched.
			onCreate(_db);
		}
	}
}
