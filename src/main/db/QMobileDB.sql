-- Schema and default rows of the bundled database (assets/QMobileDB.sql, built by tools/android-res.sh).
-- Only the tables read before the first structure sync; the rest comes from the synchronizer.
CREATE TABLE QMobileAppConfig (AppConfigId INTEGER, ConfigName TEXT PRIMARY KEY, ConfigValue TEXT);
INSERT INTO QMobileAppConfig (AppConfigId, ConfigName, ConfigValue) VALUES
 (1, 'SynchronizerUrl', 'http://sync.company.example/Synchronizer'),
 (2, 'URLBuilder', 'oper=#operation#&sp=#storedProcedure#&spt=#storedProcedureType#&pn=#parameters#&pt=#parameterTypes#&pv=#values#&pr=#project#&t=#time#&sid=#sid#'),
 (3, 'AuthenticationUrl', 'http://sync.company.example/Authentication'),
 (4, 'AuthenticationBuilder', 'oper=#Operation#&params=#Parameters#&format=#Format#&pr=#Project#'),
 (5, 'UploadFileUrl', 'http://sync.company.example/UploadFile'),
 (6, 'FileUploadBuilder', 'time=#time#&sessionId=#sessionId#&project=#project#&identifier=#identifier#'),
 (7, 'DownloadFileUrl', 'http://sync.company.example/DownloadFile'),
 (8, 'FileDownloadBuilder', 'oper=#operacion#&file=#function#&pr=#proj#&t=#time#'),
 (9, 'ProjectName', ''),
 (10, 'KeyByCode', '1'),
 (11, 'QMobileLog_Activo', 'True'),
 (12, 'QMobileLog_DiasHistoria', '-7'),
 (13, 'QMobileLog_EnviaLog', ''),
 (14, 'Version', ''),
 (15, 'LastPermissionUpdate', ''),
 (16, 'USBSerialActive', 'False'),
 (17, 'Depuracion_DiasHistoria', '7'),
 (18, 'Login_DiasExpiracion', '30'),
 (19, 'ActiveConnection_Minutos', '60'),
 (20, 'UploadFileLimit', '5'),
 (21, 'SizeImage', '800|600'),
 (22, 'CompressionRate', '80');
CREATE TABLE QMobileUser (UserId INTEGER PRIMARY KEY, LogId TEXT, UserTypeId INTEGER, Login TEXT, Password TEXT, IsLogged TEXT, LastLoggedIn TEXT);
CREATE TABLE QMobileRegisteredUser (Nombre TEXT, Correo TEXT, IMEI TEXT PRIMARY KEY, Telefono TEXT, Empresa TEXT, CreateDate TEXT, Status TEXT, GoogleId TEXT);
CREATE TABLE QMobileUserProjects (ProjectName TEXT PRIMARY KEY, BaseUrl TEXT, ProjectStatus TEXT, UserStatus TEXT, DBFile TEXT);
CREATE TABLE QMobileTableApp (TableName TEXT PRIMARY KEY, TableQuery TEXT, UpdateTable TEXT, CreationOrder INTEGER);
CREATE TABLE S3TblObjectType (ObjectTypeId INTEGER PRIMARY KEY, ObjectTypeName TEXT, Alias TEXT, LastUpdate TEXT, CreationOrder INTEGER, PrototypeCode TEXT, PrototypeName TEXT);
CREATE TABLE S3TblProperty (PropertyId INTEGER PRIMARY KEY, Name TEXT, Description TEXT, PropertyTypeId INTEGER, Indexed TEXT);
CREATE TABLE S3TblObjectTypeProperty (ObjectTypeId INTEGER, PropertyName TEXT, isId TEXT, isParent TEXT, ObjectTypeParentId INTEGER, PRIMARY KEY (ObjectTypeId, PropertyName));
CREATE TABLE S3TblParentRelation (ObjectTypeID INTEGER, Name TEXT, ParentObjectTypeID INTEGER);
CREATE TABLE S3TblPropertyType (PropertyTypeId INTEGER PRIMARY KEY, Type TEXT, DBType TEXT, DBLength INTEGER, FormatControl TEXT);
INSERT INTO S3TblPropertyType (PropertyTypeId, Type, DBType, DBLength, FormatControl) VALUES
 (1, 'valremex.qmobile.QTypes.QString', 'Text', 250, ''),
 (2, 'valremex.qmobile.QTypes.QInteger', 'Integer', 0, 'TYPE_CLASS_NUMBER'),
 (3, 'valremex.qmobile.QTypes.QFloat', 'Real', 0, ''),
 (4, 'valremex.qmobile.QTypes.QBoolean', 'Text', 5, ''),
 (5, 'valremex.qmobile.QTypes.QDate', 'Text', 30, 'TYPE_CLASS_DATETIME'),
 (6, 'valremex.qmobile.QTypes.QTime', 'Text', 30, 'TYPE_CLASS_DATETIME'),
 (7, 'valremex.qmobile.QTypes.QDateTime', 'Text', 30, 'TYPE_CLASS_DATETIME'),
 (8, 'valremex.qmobile.QTypes.QParent', 'Text', 250, ''),
 (9, 'valremex.qmobile.QTypes.QParent', 'Integer', 0, '');
CREATE TABLE QMobileLog (Id INTEGER PRIMARY KEY AUTOINCREMENT, Mensaje TEXT, Stack TEXT, Fecha TEXT, Status TEXT, Level TEXT);
CREATE TABLE QMobileLoadFunctions (QMobileLoadFunctionId INTEGER PRIMARY KEY, Name TEXT, FunctionClass TEXT, FunctionInterval INTEGER, Active TEXT);
CREATE TABLE Visor_Accion_Bulk (Code TEXT, SessionId TEXT, Time TEXT, Value TEXT, Operation TEXT, Status TEXT, ObjectTypeId TEXT, ObjectTypeIndex TEXT, Observacion TEXT);
CREATE TABLE Visor_Upload_File (Code TEXT, SessionId TEXT, Time TEXT, Status TEXT, Identifier TEXT, SendDate TEXT, Observacion TEXT);
CREATE TABLE Visor_LMU_Messages (Id INTEGER PRIMARY KEY, TextMessage TEXT, SendDate TEXT, ReceiveACK TEXT, ReceiveServer TEXT, Estado TEXT);
