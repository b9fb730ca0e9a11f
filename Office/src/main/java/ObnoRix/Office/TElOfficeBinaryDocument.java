package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.ZIP.SBZipUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeBinaryDocument extends TObject 
{
  
  TElCompoundFileStorage FStorage;
  
  TElOfficeDataSpaceMap FDataSpaceMap;
  
  TElOfficeDataSpaceDefinition FDataSpaceDefinition;
  
  ArrayList FSignatureHandlers;
  
  ArrayList FOwnSignatureHandlers;
  
  TElMemoryCertStorage FIntermediateCertificatesStorage;
  
  TElOfficeCustomEncryptionHandler FEncryptionHandler;
  
  boolean FOwnEncryptionHandler;
  
  boolean FEncrypted;
  
  TSBOfficeDocumentFormat FDocumentFormat;
  
  TSBOfficeBinaryDocumentType FDocumentType;
  
  int FPPTOffsetToCurrentEdit;
  
  int FPPTNewOffsetToCurrentEdit;
  
  int FEncryptionHeaderSize;
  
  boolean FUpdateSignatureStream;

  static int[] FBSERecordSizes = new int[11];

  final void extractDocumentInfo()
  {
    if (FStorage.getRootEntry().streamExists("WordDocument") != false) 
    {
      FDocumentType = TSBOfficeBinaryDocumentType.dtDocument;
    }
    else if (FStorage.getRootEntry().streamExists("Workbook") != false) 
    {
      FDocumentType = TSBOfficeBinaryDocumentType.dtSpreadsheet;
    }
    else if (FStorage.getRootEntry().streamExists("PowerPoint Document") != false) 
    {
      FDocumentType = TSBOfficeBinaryDocumentType.dtPresentation;
    }
    else
    {
      FDocumentType = TSBOfficeBinaryDocumentType.dtUnknown;
    }
    
    extractEncryptionInfo();
    
    extractSignatureInfo();
  }
  
  final void extractEncryptionInfo()
  {
    if (FStorage.getRootEntry().subStorageExists("\u0006DataSpaces") != false) 
    {
      readDataSpaces();
      
      if (FDocumentFormat.fpcOrdinal() == 2) 
      {
        return;
      }
    }
    
    switch (FDocumentType.fpcOrdinal())
    {
      case 1 /* TSBOfficeBinaryDocumentType.dtDocument */ :
        extractWordDocumentEncryptionInfo();
        break;
      case 2 /* TSBOfficeBinaryDocumentType.dtSpreadsheet */ :
        extractWorkbookEncryptionInfo();
        break;
      case 3 /* TSBOfficeBinaryDocumentType.dtPresentation */ :
        extractPowerPointEncryptionInfo();
        break;
    }
  }
  
  final void extractPowerPointEncryptionInfo()
  {
    byte[] Buf = new byte[0];
    byte[][] BufRef = new byte[1][];
    TElCompoundFileStreamEntry StreamEntry = null;
    TElCompoundFileVirtualStream VS = null;
    TElOfficePowerPointRecordHeader RecHdr = null;
    TElOfficePowerPointUserEditAtom UserEditAtom = null;
    TElOfficePowerPointPersistDirectoryAtom PersistDirectoryAtom = null;
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeEncryptionInfo EncInfo = null;
    int Offset;
    boolean Exit;
    
    StreamEntry = FStorage.getRootEntry().getStream("Current User");
    if (StreamEntry != null) 
    {
      try {
        VS = StreamEntry.getStream();
        try {
          if (VS.getSize() < 20) 
          {
            Exit = true;
          }
          else
          {
            Exit = false;
            
            BufRef[0] = Buf;
            SBUtils.setLength(BufRef, 8);
            Buf = BufRef[0];
            VS.setPosition(12);
            VS.read(Buf, 0, Buf != null ? Buf.length : 0);
            
            FPPTOffsetToCurrentEdit = SBZipUtils.bufferToUINT32(Buf, 4);
            
            if (SBZipUtils.bufferToUINT32(Buf, 0) == (int) 0xf3d1c4df) 
            {
              FEncrypted = true;
            }
          }
        }
        finally{
          SBUtils.freeAndNil(new Object[]{VS});
        }
        
        if (!Exit && FEncrypted != false) 
        {
          StreamEntry = FStorage.getRootEntry().getStream("PowerPoint Document");
          if (StreamEntry != null) 
          {
            VS = StreamEntry.getStream();
            RecHdr = new TElOfficePowerPointRecordHeader();
            UserEditAtom = new TElOfficePowerPointUserEditAtom();
            PersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
            try {
              VS.setPosition(FPPTOffsetToCurrentEdit & 0xffffffffL);
              RecHdr.loadFromStream(VS);
              // UserEditAtom record with a length of at least 32 bytes (unsigned)
              if ((RecHdr.getRecordType() & 0xffff) == 0xff5 && (RecHdr.getRecordLength() ^ 0x80000000) >= (32 ^ 0x80000000)) 
              {
                UserEditAtom.loadFromStream(VS, RecHdr.getRecordLength());
                VS.setPosition(UserEditAtom.getOffsetPersistDirectory() & 0xffffffffL);
                RecHdr.loadFromStream(VS);
                if ((RecHdr.getRecordType() & 0xffff) == 0x177a) 
                {
                  PersistDirectoryAtom.loadFromStream(VS, RecHdr.getRecordLength());
                  Offset = PersistDirectoryAtom.getOffsetById(UserEditAtom.getEncryptSessionPersistIdRef());
                  if ((UserEditAtom.getOffsetLastEdit() ^ 0x80000000) > (Offset ^ 0x80000000) || (UserEditAtom.getOffsetPersistDirectory() ^ 0x80000000) <= (Offset ^ 0x80000000)) 
                  {
                    
                  }
                  else
                  {
                    VS.setPosition(Offset & 0xffffffffL);
                    RecHdr.loadFromStream(VS);
                    if ((RecHdr.getRecordType() & 0xffff) == 0x2f14) 
                    {
                      EncInfo = new TElOfficeEncryptionInfo();
                      try {
                        EncInfo.loadFromStream(VS);
                        EncHandler = SBOffice.getBinaryEncryptionHandler(EncInfo.getEncryptionVersionInfo());
                        FEncryptionHandler = EncHandler;
                        if (FEncryptionHandler != null) 
                        {
                          FOwnEncryptionHandler = true;
                          
                          EncHandler.loadFromStream(VS, FDocumentType);
                        }
                      }
                      finally{
                        SBUtils.freeAndNil(new Object[]{EncInfo});
                      }
                    }
                  }
                }
              }
            }
            finally{
              SBUtils.freeAndNil(new Object[]{PersistDirectoryAtom});
              SBUtils.freeAndNil(new Object[]{UserEditAtom});
              SBUtils.freeAndNil(new Object[]{RecHdr});
              
              VS.close();
            }
          }
        }
      }
      finally{
        SBUtils.releaseArray(new byte[][]{Buf});
      }
    }
  }
  
  final void extractWordDocumentEncryptionInfo()
  {
    TSBOfficeVersion Version = new TSBOfficeVersion();
    String s = "";
    TElCompoundFileStreamEntry StreamEntry = null;
    TElCompoundFileVirtualStream VS = null;
    TElCompoundFileVirtualStream TblVS = null;
    TElOfficeWordFIBBase FIBBase = null;
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeEncryptionInfo EncInfo = null;
    
    StreamEntry = FStorage.getRootEntry().getStream("WordDocument");
    if (StreamEntry == null) 
    {
      
    }
    else
    {
      VS = StreamEntry.getStream();
      FIBBase = new TElOfficeWordFIBBase();
      try {
        VS.setPosition(0);
        FIBBase.loadFromStream(VS);
        if ((FIBBase.getIdent() & 0xffff) != 0xA5EC) 
        {
          FDocumentType = TSBOfficeBinaryDocumentType.dtUnknown;
        }
        else if ((FIBBase.getFlags() & 0xffff & 0x100 & 0xffff) <= 0) 
        {
          
        }
        else
        {
          FEncrypted = true;
          if ((FIBBase.getFlags() & 0xffff & 0x8000 & 0xffff) > 0) 
          {
            Version.Major = 0;
            Version.Minor = 0;
            FEncryptionHandler = SBOffice.getBinaryEncryptionHandler(Version);
            if (FEncryptionHandler != null) 
            {
              FOwnEncryptionHandler = true;
            }
          }
          else
          {
            if (FIBBase.getKey() == 0) 
            {
              
            }
            else
            {
              if ((FIBBase.getFlags() & 0xffff & 0x200 & 0xffff) <= 0) 
              {
                s = "0Table";
              }
              else
              {
                s = "1Table";
              }
              StreamEntry = FStorage.getRootEntry().getStream(s);
              if (StreamEntry == null) 
              {
                
              }
              else
              {
                TblVS = StreamEntry.getStream();
                EncInfo = new TElOfficeEncryptionInfo();
                try {
                  TblVS.setPosition(0);
                  EncInfo.loadFromStream(TblVS);
                  EncHandler = SBOffice.getBinaryEncryptionHandler(EncInfo.getEncryptionVersionInfo());
                  FEncryptionHandler = EncHandler;
                  if (FEncryptionHandler != null) 
                  {
                    FOwnEncryptionHandler = true;
                    
                    EncHandler.loadFromStream(TblVS, FDocumentType);
                    FEncryptionHeaderSize = (int) TblVS.getPosition();
                  }
                }
                finally{
                  SBUtils.freeAndNil(new Object[]{EncInfo});
                  
                  TblVS.close();
                }
              }
            }
          }
        }
      }
      finally{
        SBUtils.freeAndNil(new Object[]{FIBBase});
        
        VS.close();
        SBUtils.releaseString(new String[]{s});
      }
    }
  }
  
  final void extractWorkbookEncryptionInfo()
  {
    TSBOfficeVersion Version = new TSBOfficeVersion();
    TElCompoundFileStreamEntry StreamEntry = null;
    TElCompoundFileVirtualStream VS = null;
    TElOfficeWorkbookRecordInfo RecInfo = null;
    TElOfficeWorkbookFilePass FilePass = null;
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeEncryptionInfo EncInfo = null;
    boolean FilePassFound;
    
    StreamEntry = FStorage.getRootEntry().getStream("Workbook");
    if (StreamEntry == null) 
    {
      
    }
    else
    {
      VS = StreamEntry.getStream();
      RecInfo = new TElOfficeWorkbookRecordInfo();
      try {
        VS.setPosition(0);
        RecInfo.loadFromStream(VS);
        if ((RecInfo.getRecordType() & 0xffff) != 0x809) 
        {
          
        }
        else
        {
          VS.setPosition(VS.getPosition() + (RecInfo.getRecordSize() & 0xffff));
          FilePassFound = false;
          // look for a FILEPASS record before the end of the first substream
          while (! (VS.getPosition() + 4 > VS.getSize()) && (RecInfo.getRecordType() & 0xffff) != 0xa) 
          {
            RecInfo.loadFromStream(VS);
            if ((RecInfo.getRecordType() & 0xffff) == 0x2f) 
            {
              FilePassFound = true;
              break;
            }
            VS.setPosition(VS.getPosition() + (RecInfo.getRecordSize() & 0xffff));
          }
          if (FilePassFound) 
          {
            FEncrypted = true;
            FilePass = new TElOfficeWorkbookFilePass();
            EncInfo = new TElOfficeEncryptionInfo();
            try {
              FilePass.loadFromStream(VS);
              if ((FilePass.getEncryptionType() & 0xffff) == 0x1) 
              {
                EncInfo.loadFromStream(VS);
                EncHandler = SBOffice.getBinaryEncryptionHandler(EncInfo.getEncryptionVersionInfo());
                FEncryptionHandler = EncHandler;
                if (FEncryptionHandler != null) 
                {
                  FOwnEncryptionHandler = true;
                  
                  EncHandler.loadFromStream(VS, FDocumentType);
                }
              }
              else if ((FilePass.getEncryptionType() & 0xffff) == 0x0) 
              {
                Version.Major = 0;
                Version.Minor = 0;
                EncHandler = SBOffice.getBinaryEncryptionHandler(Version);
                FEncryptionHandler = EncHandler;
                if (FEncryptionHandler != null) 
                {
                  FOwnEncryptionHandler = true;
                  
                  EncHandler.loadFromStream(VS, FDocumentType);
                }
              }
            }
            finally{
              SBUtils.freeAndNil(new Object[]{EncInfo});
              SBUtils.freeAndNil(new Object[]{FilePass});
            }
          }
        }
      }
      finally{
        SBUtils.freeAndNil(new Object[]{RecInfo});
        
        VS.close();
      }
    }
  }
  
  final void extractSignatureInfo()
  {
    byte[] Buf = new byte[0];
    TElCompoundFileStorageEntry StorageEntry = null;
    TElCompoundFileStreamEntry StreamEntry;
    TElCompoundFileCustomEntry CustomEntry;
    TElOfficeBinaryCustomSignatureHandler SigHandler = null;
    TElOfficeCryptoAPIDigitalSignature SigStructure = null;
    TElCompoundFileVirtualStream VS = null;
    TElX509Certificate Cert = null;
    int i;
    
    try {
      StreamEntry = FStorage.getRootEntry().getStream("_signatures");
      if (StreamEntry != null) 
      {
        try {
          SigStructure = new TElOfficeCryptoAPIDigitalSignature();
          VS = StreamEntry.getStream();
          try {
            VS.setPosition(0);
            SigStructure.loadFromStream(VS);
            for (i = 0; i <= SigStructure.getIntermediateCertificatesStore().getCount() - 1; i++) 
            {
              Buf = SigStructure.getIntermediateCertificatesStore().getCertificate(i).getCertificateData();
              Cert = new TElX509Certificate(null);
              try {
                Cert.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
                FIntermediateCertificatesStorage.add(Cert, true);
              }
              catch(Exception E){
                if (SBUtils.defaultExceptionHandler(E)) 
                {
                  throw E;
                }
              }
              SBUtils.freeAndNil(new Object[]{Cert});
            }
            for (i = 0; i <= SigStructure.getCertificateInfoCount() - 1; i++) 
            {
              SigHandler = SBOffice.getBinarySignatureHandler("urn:schemas-eldos-com:signatures");
              if (SigHandler == null) 
              {
                SigHandler = new TElOfficeBinaryUnsupportedSignatureHandler(null);
                SigHandler.loadFromStream(null, StreamEntry);
              }
              else
              {
                try {
                  SigHandler.loadFromCertificateInfo(SigStructure.getCertificateInfo(i), StreamEntry);
                  SigHandler.FIntermediateCertificatesStorage = FIntermediateCertificatesStorage;
                }
                catch(Exception E){
                  if (SBUtils.defaultExceptionHandler(E)) 
                  {
                    throw E;
                  }
                  
                  SBUtils.freeAndNil(new Object[]{SigHandler});
                  
                  SigHandler = new TElOfficeBinaryInvalidSignatureHandler(null);
                  SigHandler.loadFromStream(null, StreamEntry);
                  ((TElOfficeBinaryInvalidSignatureHandler) SigHandler).FErrorMessage = E.getMessage();
                }
              }
              
              FSignatureHandlers.add(SigHandler);
              FOwnSignatureHandlers.add(SigHandler);
            }
          }
          finally{
            VS.close();
            SBUtils.freeAndNil(new Object[]{SigStructure});
          }
        }
        catch(Exception E){
          if (SBUtils.defaultExceptionHandler(E)) 
          {
            throw E;
          }
          else
          {
            SigHandler = new TElOfficeBinaryInvalidSignatureHandler(null);
            SigHandler.loadFromStream(null, StreamEntry);
            ((TElOfficeBinaryInvalidSignatureHandler) SigHandler).FErrorMessage = E.getMessage();
            
            FSignatureHandlers.add(SigHandler);
            FOwnSignatureHandlers.add(SigHandler);
          }
        }
      }
      
      StorageEntry = FStorage.getRootEntry().getSubStorage("_xmlsignatures");
      if (StorageEntry == null) 
      {
        
      }
      else
      {
        for (CustomEntry = StorageEntry.getFirstChild(); CustomEntry != null; CustomEntry = StorageEntry.getNextEntry(CustomEntry)) 
        {
          if (CustomEntry instanceof TElCompoundFileStreamEntry) 
          {
            StreamEntry = (TElCompoundFileStreamEntry) CustomEntry;
            SigHandler = SBOffice.getBinarySignatureHandler("urn:schemas-eldos-com:xmlsignatures");
            if (SigHandler == null) 
            {
              SigHandler = new TElOfficeBinaryUnsupportedSignatureHandler(null);
              SigHandler.loadFromStream(null, StreamEntry);
            }
            else
            {
              try {
                VS = StreamEntry.getStream();
                try {
                  VS.setPosition(0);
                  SigHandler.loadFromStream(VS, StreamEntry);
                }
                finally{
                  VS.close();
                }
              }
              catch(Exception E){
                if (SBUtils.defaultExceptionHandler(E)) 
                {
                  throw E;
                }
                
                SBUtils.freeAndNil(new Object[]{SigHandler});
                
                SigHandler = new TElOfficeBinaryInvalidSignatureHandler(null);
                SigHandler.loadFromStream(null, StreamEntry);
                ((TElOfficeBinaryInvalidSignatureHandler) SigHandler).FErrorMessage = E.getMessage();
              }
            }
            
            FSignatureHandlers.add(SigHandler);
            FOwnSignatureHandlers.add(SigHandler);
          }
        }
      }
    }
    finally{
      SBUtils.releaseArray(new byte[][]{Buf});
    }
  }
  
  final void readDataSpaces()
  {
    TElCompoundFileStorageEntry DataSpacesStorage = null;
    TElCompoundFileStorageEntry StorageEntry = null;
    TElCompoundFileStreamEntry StreamEntry = null;
    TElCompoundFileVirtualStream VS = null;
    TElOfficeDataSpaceVersionInfo DataSpaceVersionInfo = null;
    TElOfficeOpenXMLCustomEncryptionHandler EncHandler = null;
    TElOfficeEncryptionInfo EncInfo = null;
    TElOfficeTransformInfoHeader TransformInfoHeader = null;
    TElOfficeEncryptionTransformInfo EncTransformInfo = null;
    
    DataSpacesStorage = FStorage.getRootEntry().getSubStorage("\u0006DataSpaces");
    if (DataSpacesStorage != null) 
    {
      StreamEntry = DataSpacesStorage.getStream("Version");
      if (StreamEntry == null) 
      {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DATA_SPACES_VERSION_ENTRY_NOT_FOUND, "DataSpaces\\Version stream entry not found");
      }
      VS = StreamEntry.getStream();
      DataSpaceVersionInfo = new TElOfficeDataSpaceVersionInfo();
      try {
        VS.setPosition(0);
        DataSpaceVersionInfo.loadFromStream(VS);
      }
      finally{
        SBUtils.freeAndNil(new Object[]{DataSpaceVersionInfo});
        
        VS.close();
      }
      
      StreamEntry = DataSpacesStorage.getStream("DataSpaceMap");
      if (StreamEntry == null) 
      {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DATA_SPACE_MAP_ENTRY_NOT_FOUND, "DataSpaceMap stream entry not found");
      }
      VS = StreamEntry.getStream();
      try {
        VS.setPosition(0);
        FDataSpaceMap.loadFromStream(VS);
      }
      finally{
        VS.close();
      }
      
      if (FDataSpaceMap.getCount() != 1 || system.fpc_unicodestr_compare_equal(FDataSpaceMap.getMapEntry(0).getDataSpaceName(), "StrongEncryptionDataSpace") != 0) 
      {
        
      }
      else if (FDataSpaceMap.getMapEntry(0).getCount() != 1 || FDataSpaceMap.getMapEntry(0).getReferenceComponent(0).getReferenceComponentType() != 0 || system.fpc_unicodestr_compare_equal(FDataSpaceMap.getMapEntry(0).getReferenceComponent(0).getReferenceComponent(), "EncryptedPackage") != 0) 
      {
        
      }
      else
      {
        FDocumentFormat = TSBOfficeDocumentFormat.dfOpenXML;
        FEncrypted = true;
        
        StorageEntry = DataSpacesStorage.getSubStorage("DataSpaceInfo");
        if (StorageEntry == null) 
        {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DATA_SPACE_INFO_ENTRY_NOT_FOUND, "DataSpaceInfo storage entry not found");
        }
        StreamEntry = StorageEntry.getStream("StrongEncryptionDataSpace");
        if (StreamEntry == null) 
        {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_STRONG_ENCRYPTION_DATA_SPACE_ENTRY_NOT_FOUND, "StrongEncryptionDataSpace stream entry not found");
        }
        VS = StreamEntry.getStream();
        try {
          VS.setPosition(0);
          FDataSpaceDefinition.loadFromStream(VS);
          if (FDataSpaceDefinition.getCount() != 1 || system.fpc_unicodestr_compare_equal(FDataSpaceDefinition.getTransformReference(0), "StrongEncryptionTransform") != 0) 
          {
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DATA_SPACE_DEFINITION_TRANSFORM_REFERENCE_ENTRY, "Invalid DataSpaceDefinition TransformReference entry");
          }
        }
        finally{
          VS.close();
        }
        
        StorageEntry = DataSpacesStorage.getSubStorage("TransformInfo");
        if (StorageEntry == null) 
        {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DATA_SPACES_TRANSFORM_INFO_ENTRY_NOT_FOUND, "DataSpaces\\TransformInfo storage entry not found");
        }
        StorageEntry = StorageEntry.getSubStorage("StrongEncryptionTransform");
        if (StorageEntry == null) 
        {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DATA_SPACES_STRONG_ENCRYPTION_TRANSFORM_NOT_FOUND, "DataSpaces\\TransformInfo\\StrongEncryptionTransform storage entry not found");
        }
        StreamEntry = StorageEntry.getStream("\u0006Primary");
        if (StreamEntry == null) 
        {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DATA_SPACES_STRONG_ENCRYPTION_TRANSFORM_PRIMARY_NOT_FOUND, "DataSpaces\\TransformInfo\\StrongEncryptionTransform\\Primary stream entry not found");
        }
        VS = StreamEntry.getStream();
        TransformInfoHeader = new TElOfficeTransformInfoHeader();
        EncTransformInfo = new TElOfficeEncryptionTransformInfo();
        try {
          VS.setPosition(0);
          TransformInfoHeader.loadFromStream(VS);
          if (system.fpc_unicodestr_compare_equal(TransformInfoHeader.getTransformID(), "{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}") != 0 || system.fpc_unicodestr_compare_equal(TransformInfoHeader.getTransformName(), "Microsoft.Container.EncryptionTransform") != 0 || TransformInfoHeader.getTransformType() != 1 || (TransformInfoHeader.getReaderVersion().Major & 0xffff) != 1) 
          {
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_TRANSFORM_INFO_HEADER, "Invalid TransformInfoHeader");
          }
          EncTransformInfo.loadFromStream(VS);
        }
        finally{
          SBUtils.freeAndNil(new Object[]{EncTransformInfo});
          SBUtils.freeAndNil(new Object[]{TransformInfoHeader});
          
          VS.close();
        }
        
        StreamEntry = FStorage.getRootEntry().getStream("EncryptionInfo");
        if (StreamEntry == null) 
        {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTION_INFO_ENTRY_NOT_FOUND, "EncryptionInfo stream entry not found");
        }
        VS = StreamEntry.getStream();
        EncInfo = new TElOfficeEncryptionInfo();
        try {
          VS.setPosition(0);
          EncInfo.loadFromStream(VS);
          EncHandler = SBOffice.getOpenXMLEncryptionHandler(EncInfo.getEncryptionVersionInfo());
          FEncryptionHandler = EncHandler;
          if (FEncryptionHandler != null) 
          {
            FOwnEncryptionHandler = true;
            
            EncHandler.loadFromStream(VS);
          }
        }
        finally{
          SBUtils.freeAndNil(new Object[]{EncInfo});
          
          VS.close();
        }
        
        if (FStorage.getRootEntry().subStorageExists("WordDocument") != false) 
        {
          FDocumentType = TSBOfficeBinaryDocumentType.dtDocument;
        }
      }
    }
  }
  
  final void updateSignatureStream()
  {
    byte[] Buf = new byte[0];
    TElCompoundFileStreamEntry StreamEntry = null;
    TElOfficeBinaryCustomSignatureHandler SigHandler = null;
    TElOfficeCryptoAPIDigitalSignature SigStructure = null;
    TElCompoundFileVirtualStream VS = null;
    int i;
    
    SigStructure = new TElOfficeCryptoAPIDigitalSignature();
    try {
      for (i = 0; i <= ((TElCustomCertStorage) FIntermediateCertificatesStorage).getCount() - 1; i++) 
      {
        Buf = ((TElCustomCertStorage) FIntermediateCertificatesStorage).getCertificate(i).getCertificateBinary();
        
        SigStructure.getIntermediateCertificatesStore().addCertificate(Buf);
      }
      for (i = 0; i <= FSignatureHandlers.getCount() - 1; i++) 
      {
        SigHandler = (TElOfficeBinaryCustomSignatureHandler) FSignatureHandlers.getItem(i);
        if (TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(SigHandler.getClass(), "urn:schemas-eldos-com:signatures", TSBOfficeDocumentFormat.dfBinary)) 
        {
          SigStructure.addCertificateInfo(SigHandler.createCertificateInfo());
        }
      }
      
      StreamEntry = FStorage.getRootEntry().getStream("_signatures");
      if (StreamEntry == null) 
      {
        StreamEntry = FStorage.getRootEntry().createStream("_signatures");
      }
      
      VS = StreamEntry.getStream();
      try {
        VS.setPosition(0);
        SigStructure.saveToStream(VS);
        VS.setSize(VS.getPosition());
      }
      finally{
        VS.close();
      }
    }
    finally{
      SBUtils.freeAndNil(new Object[]{SigStructure});
      
      SBUtils.releaseArray(new byte[][]{Buf});
    }
    
    FUpdateSignatureStream = false;
  }
  
  final void addStreamEntryToEncryptionStream(TElCompoundFileStreamEntry StreamEntry, TElStream EncStream, ArrayList Descriptors)
  {
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeEncryptedStreamDescriptor Desc = null;
    TElCompoundFileVirtualStream VS = null;
    
    EncStream.setPosition(EncStream.getLength());
    Desc = new TElOfficeEncryptedStreamDescriptor();
    Desc.setBlock((short) (Descriptors.getCount() & 0xffff));
    Descriptors.add(Desc);
    Desc.setFlags((byte) 0x1);
    Desc.setStreamName(StreamEntry.getName());
    Desc.setStreamOffset((int) EncStream.getPosition());
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    EncHandler.resetBlock(getDocumentType(), Desc.getBlock() & 0xffff, false);
    
    VS = StreamEntry.getStream();
    try {
      VS.setPosition(0);
      EncHandler.encryptBlock(VS, EncStream, (long) (VS.getLength()), false);
    }
    finally{
      VS.close();
    }
    
    Desc.setStreamSize((int) (EncStream.getLength() - (Desc.getStreamOffset() & 0xffffffffl)));
  }
  
  final void addStorageEntryToEncryptionStream(TElCompoundFileStorageEntry StorageEntry, TElStream EncStream, ArrayList Descriptors)
  {
    TElStream TmpStream = null;
    TElCompoundFileStorage TmpStorage = null;
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeEncryptedStreamDescriptor Desc = null;
    
    EncStream.setPosition(EncStream.getLength());
    TmpStream = new TElMemoryStream();
    try {
      TmpStorage = new TElCompoundFileStorage();
      try {
        TmpStorage.createNew(TmpStream, 3);
        SBCompoundFile.copyStorage(StorageEntry, TmpStorage.getRootEntry());
      }
      finally{
        SBUtils.freeAndNil(new Object[]{TmpStorage});
      }
      Desc = new TElOfficeEncryptedStreamDescriptor();
      Desc.setBlock((short) (Descriptors.getCount() & 0xffff));
      Descriptors.add(Desc);
      Desc.setFlags((byte) 0x0);
      Desc.setStreamName(StorageEntry.getName());
      Desc.setStreamOffset((int) EncStream.getPosition());
      
      TmpStream.setPosition(0);
      EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
      EncHandler.resetBlock(getDocumentType(), Desc.getBlock() & 0xffff, false);
      EncHandler.encryptBlock(TmpStream, EncStream, (long) (TmpStream.getLength()), false);
      
      Desc.setStreamSize((int) (EncStream.getLength() - (Desc.getStreamOffset() & 0xffffffffl)));
    }
    finally{
      SBUtils.freeAndNil(new Object[]{TmpStream});
    }
  }
  
  final void decryptEncryptionStream(TElStream EncStream, TElCompoundFileStorageEntry StorageEntry)
  {
    byte[] Buf = new byte[0];
    byte[][] BufRef = new byte[1][];
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElStream TmpStream = null;
    TElStream StgStream = null;
    TElOfficeEncryptedStreamDescriptor Desc = null;
    TElCompoundFileVirtualStream VS = null;
    TElCompoundFileStorage TmpStorage = null;
    int i;
    int Size = 0;
    
    EncStream.setPosition(0);
    try {
      if (EncStream.getLength() < 8) 
      {
        return;
      }
      
      BufRef[0] = Buf;
      SBUtils.setLength(BufRef, 8);
      Buf = BufRef[0];
      EncStream.read(Buf, 0, 8);
      if (SBOfficeBinaryCore.bufferToInt32(Buf, 0) == 0 && SBOfficeBinaryCore.bufferToInt32(Buf, 4) == 0) // empty encryption stream
      {
        return;
      }
      EncStream.setPosition(0);
      
      EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
      EncHandler.resetBlock(getDocumentType(), 0, false);
      
      TmpStream = new TElMemoryStream();
      try {
        EncHandler.decryptBlock(EncStream, TmpStream, (long) 8, false);
        
        BufRef[0] = Buf;
        SBUtils.setLength(BufRef, 8);
        Buf = BufRef[0];
        TmpStream.setPosition(0);
        TmpStream.read(Buf, 0, 8);
        EncStream.setPosition(SBOfficeBinaryCore.bufferToInt32(Buf, 0));
        Size = SBOfficeBinaryCore.bufferToInt32(Buf, 4);
        if (Size + EncStream.getPosition() != EncStream.getLength()) 
        {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_STREAM, "Invalid encryption stream");
        }
        TmpStream.setLength(0);
        TmpStream.setPosition(0);
        EncHandler.resetBlock(getDocumentType(), 0, false);
        EncHandler.decryptBlock(EncStream, TmpStream, (long) (Size), false);
        
        TmpStream.setPosition(0);
        TmpStream.read(Buf, 0, 4);
        Size = SBOfficeBinaryCore.bufferToInt32(Buf, 0);
        for (i = 0; i <= Size - 1; i++) 
        {
          Desc = new TElOfficeEncryptedStreamDescriptor();
          try {
            Desc.loadFromStream(TmpStream);
            if (EncStream.getLength() < (Desc.getStreamOffset() + Desc.getStreamSize() & 0xffffffffl)) 
            {
              throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_STREAM, "Invalid encryption stream");
            }
            if ((Desc.getFlags() & 0xff) == 0x1) 
            {
              VS = StorageEntry.createStream(Desc.getStreamName()).getStream();
              try {
                EncHandler.resetBlock(getDocumentType(), Desc.getBlock() & 0xffff, false);
                EncStream.setPosition(Desc.getStreamOffset() & 0xffffffffl);
                EncHandler.decryptBlock(EncStream, VS, (long) (Desc.getStreamSize() & 0xffffffffl), false);
              }
              finally{
                VS.close();
              }
            }
            else
            {
              StgStream = new TElMemoryStream();
              try {
                EncHandler.resetBlock(getDocumentType(), Desc.getBlock() & 0xffff, false);
                EncStream.setPosition(Desc.getStreamOffset() & 0xffffffffl);
                EncHandler.decryptBlock(EncStream, StgStream, (long) (Desc.getStreamSize() & 0xffffffffl), false);
                StgStream.setPosition(0);
                
                TmpStorage = new TElCompoundFileStorage();
                try {
                  TmpStorage.open(StgStream, false, true);
                  SBCompoundFile.copyStorage(TmpStorage.getRootEntry(), StorageEntry);
                }
                finally{
                  SBUtils.freeAndNil(new Object[]{TmpStorage});
                }
              }
              finally{
                SBUtils.freeAndNil(new Object[]{StgStream});
              }
            }
          }
          finally{
            SBUtils.freeAndNil(new Object[]{Desc});
          }
        }
      }
      finally{
        SBUtils.freeAndNil(new Object[]{TmpStream});
      }
    }
    finally{
      SBUtils.releaseArray(new byte[][]{Buf});
    }
  }
  
  final String getEncryptionStreamName()
  {
    String result = "";
    
    switch (FDocumentType.fpcOrdinal())
    {
      default:
      case 1 /* TSBOfficeBinaryDocumentType.dtDocument */ :
      case 2 /* TSBOfficeBinaryDocumentType.dtSpreadsheet */ :
        result = "encryption";
        break;
      case 3 /* TSBOfficeBinaryDocumentType.dtPresentation */ :
        result = "EncryptedSummary";
        break;
    }
    
    return result;
  }
  
  final void finalizeEncryptionStream(TElStream EncStream, ArrayList Descriptors)
  {
    byte[] Buf = new byte[0];
    byte[][] BufRef = new byte[1][];
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElStream TmpStream = null;
    int i;
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    TmpStream = new TElMemoryStream();
    try {
      BufRef[0] = Buf;
      SBUtils.setLength(BufRef, 8);
      Buf = BufRef[0];
      BufRef[0] = Buf;
      SBOfficeBinaryCore.int32ToBuffer(BufRef, 0, Descriptors.getCount());
      Buf = BufRef[0];
      TmpStream.write(Buf, 0, 4);
      
      for (i = 0; i <= Descriptors.getCount() - 1; i++) 
      {
        ((TElOfficeEncryptedStreamDescriptor) Descriptors.getItem(i)).saveToStream(TmpStream);
      }
      BufRef[0] = Buf;
      SBOfficeBinaryCore.int32ToBuffer(BufRef, 0, (int) EncStream.getLength());
      Buf = BufRef[0];
      BufRef[0] = Buf;
      SBOfficeBinaryCore.int32ToBuffer(BufRef, 4, (int) TmpStream.getLength());
      Buf = BufRef[0];
      TmpStream.setPosition(0);
      EncStream.setPosition(EncStream.getLength());
      
      EncHandler.resetBlock(getDocumentType(), 0, false);
      EncHandler.encryptBlock(TmpStream, EncStream, (long) (TmpStream.getLength()), false);
      
      TmpStream.setLength(0);
      TmpStream.setPosition(0);
      TmpStream.write(Buf, 0, 8);
      TmpStream.setPosition(0);
      
      EncStream.setPosition(0);
      EncHandler.resetBlock(getDocumentType(), 0, false);
      EncHandler.encryptBlock(TmpStream, EncStream, (long) (TmpStream.getLength()), false);
    }
    finally{
      SBUtils.freeAndNil(new Object[]{TmpStream});
      
      SBUtils.releaseArray(new byte[][]{Buf});
    }
  }
  
  final void decryptPowerPointDocument(TElStream Source, TElStream Dest)
  {
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficePowerPointRecordHeader RecHdr = null;
    TElOfficePowerPointUserEditAtom UserEditAtom = null;
    TElOfficePowerPointPersistDirectoryAtom PersistDirectoryAtom = null;
    TElOfficePowerPointPersistDirectoryAtom NewPersistDirectoryAtom = null;
    long Pos = 0;
    int PersistId = 0;
    int[] PersistOffsets;
    int i;
    int j;
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    
    RecHdr = new TElOfficePowerPointRecordHeader();
    UserEditAtom = new TElOfficePowerPointUserEditAtom();
    PersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
    NewPersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
    try {
      Source.setPosition(FPPTOffsetToCurrentEdit & 0xffffffffL);
      RecHdr.loadFromStream(Source);
      if ((RecHdr.getRecordType() & 0xffff) != 0xff5 || (RecHdr.getRecordLength() ^ 0x80000000) < (32 ^ 0x80000000)) 
      {
        throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_USER_EDIT_ATOM, "Invalid UserEditAtom");
      }
      UserEditAtom.loadFromStream(Source, RecHdr.getRecordLength());
      if (UserEditAtom.getOffsetLastEdit() != 0) 
      {
        throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_USER_EDIT_ATOM, "Invalid UserEditAtom");
      }
      Source.setPosition(UserEditAtom.getOffsetPersistDirectory() & 0xffffffffL);
      RecHdr.loadFromStream(Source);
      if ((RecHdr.getRecordType() & 0xffff) != 0x177a) 
      {
        throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PERSIST_DIRECTORY_ATOM, "Invalid PersistDirectoryAtom");
      }
      PersistDirectoryAtom.loadFromStream(Source, RecHdr.getRecordLength());
      
      for (i = 0; i <= PersistDirectoryAtom.getCount() - 1; i++) 
      {
        PersistOffsets = PersistDirectoryAtom.getEntry(i).getPersistOffsets();
        for (j = 0; j <= (PersistOffsets != null ? PersistOffsets.length : 0) - 1; j++) 
        {
          PersistId = j + PersistDirectoryAtom.getEntry(i).getPersistId();
          if (UserEditAtom.getEncryptSessionPersistIdRef() != PersistId) // skip DocumentEncryptionAtom record
          {
            EncHandler.resetBlock(FDocumentType, PersistId, false);
            Source.setPosition(PersistDirectoryAtom.getEntry(i).getPersistOffsets()[j] & 0xffffffffL);
            Pos = Dest.getPosition();
            EncHandler.decryptBlock(Source, Dest, (long) 8, false);
            Dest.setPosition(Pos);
            RecHdr.loadFromStream(Dest);
            EncHandler.decryptBlock(Source, Dest, (long) (RecHdr.getRecordLength() & 0xffffffffl), false);
            NewPersistDirectoryAtom.addPersistId(PersistId, (int) Pos);
          }
        }
      }
      
      Pos = Dest.getPosition();
      RecHdr.setRecordVersion((byte) 0);
      RecHdr.setRecordInstance((short) 0);
      RecHdr.setRecordType((short) 0x177a);
      RecHdr.setRecordLength(0);
      RecHdr.saveToStream(Dest);
      NewPersistDirectoryAtom.saveToStream(Dest);
      RecHdr.setRecordLength((int) (Dest.getPosition() - Pos - 8));
      Dest.setPosition(Pos);
      RecHdr.saveToStream(Dest);
      Dest.setPosition(Pos + (RecHdr.getRecordLength() & 0xffffffffl) + 8);
      FPPTNewOffsetToCurrentEdit = (int) Dest.getPosition();
      
      RecHdr.setRecordType((short) 0xff5);
      RecHdr.setRecordLength(28);
      RecHdr.saveToStream(Dest);
      UserEditAtom.setOffsetPersistDirectory((int) Pos);
      UserEditAtom.saveToStream(Dest, false);
    }
    finally{
      SBUtils.freeAndNil(new Object[]{NewPersistDirectoryAtom});
      SBUtils.freeAndNil(new Object[]{PersistDirectoryAtom});
      SBUtils.freeAndNil(new Object[]{UserEditAtom});
      SBUtils.freeAndNil(new Object[]{RecHdr});
    }
  }
  
  final void encryptPowerPointDocument(TElStream Source, TElStream Dest)
  {
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficePowerPointRecordHeader RecHdr = null;
    TElOfficePowerPointUserEditAtom UserEditAtom = null;
    TElOfficePowerPointUserEditAtom PrevUserEditAtom = null;
    TElOfficePowerPointPersistDirectoryAtom PersistDirectoryAtom = null;
    TElOfficePowerPointPersistDirectoryAtom NewPersistDirectoryAtom = null;
    TElOfficeEncryptionInfo EncInfo = null;
    long Pos = 0;
    int OffsetLastEdit = 0;
    int PersistId = 0;
    int MaxId = 0;
    int[] PersistOffsets;
    int i;
    int j;
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    
    RecHdr = new TElOfficePowerPointRecordHeader();
    UserEditAtom = new TElOfficePowerPointUserEditAtom();
    PrevUserEditAtom = new TElOfficePowerPointUserEditAtom();
    PersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
    NewPersistDirectoryAtom = new TElOfficePowerPointPersistDirectoryAtom();
    try {
      Source.setPosition(FPPTOffsetToCurrentEdit & 0xffffffffL);
      RecHdr.loadFromStream(Source);
      if ((RecHdr.getRecordType() & 0xffff) != 0xff5) 
      {
        throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_USER_EDIT_ATOM, "Invalid UserEditAtom");
      }
      UserEditAtom.loadFromStream(Source, RecHdr.getRecordLength());
      Source.setPosition(UserEditAtom.getOffsetPersistDirectory() & 0xffffffffL);
      OffsetLastEdit = UserEditAtom.getOffsetLastEdit();
      MaxId = 0;
      
      // walk the chain of user edits, newest first
      do 
      {
        RecHdr.loadFromStream(Source);
        if ((RecHdr.getRecordType() & 0xffff) != 0x177a) 
        {
          throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PERSIST_DIRECTORY_ATOM, "Invalid PersistDirectoryAtom");
        }
        PersistDirectoryAtom.loadFromStream(Source, RecHdr.getRecordLength());
        
        for (i = 0; i <= PersistDirectoryAtom.getCount() - 1; i++) 
        {
          PersistOffsets = PersistDirectoryAtom.getEntry(i).getPersistOffsets();
          for (j = 0; j <= (PersistOffsets != null ? PersistOffsets.length : 0) - 1; j++) 
          {
            if ((PersistDirectoryAtom.getEntry(i).getPersistOffsets()[j] ^ 0x80000000) > ((FPPTOffsetToCurrentEdit) ^ 0x80000000)) 
            {
              throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PERSIST_DIRECTORY_ATOM, "Invalid PersistDirectoryAtom");
            }
            PersistId = j + PersistDirectoryAtom.getEntry(i).getPersistId();
            
            if (NewPersistDirectoryAtom.getOffsetById(PersistId) != -1) 
            {
              
            }
            else
            {
              EncHandler.resetBlock(FDocumentType, PersistId, false);
              Source.setPosition(PersistDirectoryAtom.getEntry(i).getPersistOffsets()[j] & 0xffffffffL);
              RecHdr.loadFromStream(Source);
              Source.setPosition(PersistDirectoryAtom.getEntry(i).getPersistOffsets()[j] & 0xffffffffL);
              NewPersistDirectoryAtom.addPersistId(PersistId, (int) Dest.getPosition());
              EncHandler.encryptBlock(Source, Dest, (long) (RecHdr.getRecordLength() + 8 & 0xffffffffl), false);
              
              if ((MaxId ^ 0x80000000) < (PersistId ^ 0x80000000)) 
              {
                MaxId = PersistId;
              }
            }
          }
        }
        
        if (OffsetLastEdit == 0) 
        {
          break;
        }
        Source.setPosition(OffsetLastEdit & 0xffffffffL);
        RecHdr.loadFromStream(Source);
        if ((RecHdr.getRecordType() & 0xffff) != 0xff5) 
        {
          throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_USER_EDIT_ATOM, "Invalid UserEditAtom");
        }
        PrevUserEditAtom.loadFromStream(Source, RecHdr.getRecordLength());
        Source.setPosition(PrevUserEditAtom.getOffsetPersistDirectory() & 0xffffffffL);
        OffsetLastEdit = PrevUserEditAtom.getOffsetLastEdit();
      }
      while (true);
      
      MaxId = MaxId + 1;
      UserEditAtom.setEncryptSessionPersistIdRef(MaxId);
      NewPersistDirectoryAtom.addPersistId(MaxId, (int) Dest.getPosition());
      
      Pos = Dest.getPosition();
      RecHdr.setRecordVersion((byte) 0);
      RecHdr.setRecordInstance((short) 0);
      RecHdr.setRecordType((short) 0x2f14);
      RecHdr.setRecordLength(0);
      RecHdr.saveToStream(Dest);
      
      EncInfo = new TElOfficeEncryptionInfo();
      try {
        EncInfo.setEncryptionVersionInfo(EncHandler.getEncryptionVersionInfo());
        EncInfo.saveToStream(Dest);
        EncHandler.saveToStream(Dest, FDocumentType);
      }
      finally{
        SBUtils.freeAndNil(new Object[]{EncInfo});
      }
      
      RecHdr.setRecordLength((int) (Dest.getPosition() - Pos - 8));
      Dest.setPosition(Pos);
      RecHdr.saveToStream(Dest);
      Dest.setPosition(Pos + (RecHdr.getRecordLength() & 0xffffffffl) + 8);
      
      Pos = Dest.getPosition();
      RecHdr.setRecordVersion((byte) 0);
      RecHdr.setRecordInstance((short) 0);
      RecHdr.setRecordType((short) 0x177a);
      RecHdr.setRecordLength(0);
      RecHdr.saveToStream(Dest);
      NewPersistDirectoryAtom.saveToStream(Dest);
      RecHdr.setRecordLength((int) (Dest.getPosition() - Pos - 8));
      Dest.setPosition(Pos);
      RecHdr.saveToStream(Dest);
      Dest.setPosition(Pos + (RecHdr.getRecordLength() & 0xffffffffl) + 8);
      FPPTNewOffsetToCurrentEdit = (int) Dest.getPosition();
      
      RecHdr.setRecordType((short) 0xff5);
      RecHdr.setRecordLength(32);
      RecHdr.saveToStream(Dest);
      UserEditAtom.setOffsetPersistDirectory((int) Pos);
      UserEditAtom.saveToStream(Dest, true);
    }
    finally{
      SBUtils.freeAndNil(new Object[]{NewPersistDirectoryAtom});
      SBUtils.freeAndNil(new Object[]{PersistDirectoryAtom});
      SBUtils.freeAndNil(new Object[]{PrevUserEditAtom});
      SBUtils.freeAndNil(new Object[]{UserEditAtom});
      SBUtils.freeAndNil(new Object[]{RecHdr});
    }
  }
  
  final void decryptTableStream(TElStream Source, TElStream Dest)
  {
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    
    Source.setPosition(FEncryptionHeaderSize);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    EncHandler.resetBlock(FDocumentType, 0, true);
    
    EncHandler.decryptBlock(Source, Dest, (long) (Source.getPosition()), true);
    
    EncHandler.decryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
  }
  
  final void encryptTableStream(TElStream Source, TElStream Dest)
  {
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeEncryptionInfo EncInfo = null;
    
    Source.setPosition(0);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    
    EncInfo = new TElOfficeEncryptionInfo();
    try {
      EncInfo.setEncryptionVersionInfo(EncHandler.getEncryptionVersionInfo());
      EncInfo.saveToStream(Dest);
      EncHandler.saveToStream(Dest, FDocumentType);
      FEncryptionHeaderSize = (int) Dest.getPosition();
    }
    finally{
      SBUtils.freeAndNil(new Object[]{EncInfo});
    }
    
    EncHandler.resetBlock(FDocumentType, 0, true);
    
    EncHandler.encryptBlock(Source, Dest, (long) (Dest.getPosition()), true);
    
    EncHandler.encryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
  }
  
  final void decryptWordDocumentStream(TElStream Source, TElStream Dest)
  {
    TElOfficeWordFIB FIB = null;
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    
    Source.setPosition(0);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    EncHandler.resetBlock(FDocumentType, 0, true);
    
    EncHandler.decryptBlock(Source, Dest, (long) 68, true);
    SBStreams.copyStream(Source, Dest, Source.getPosition(), 68, false);
    
    EncHandler.decryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
    
    Dest.setPosition(0);
    FIB = new TElOfficeWordFIB();
    try {
      FIB.loadFromStream(Dest);
      FIB.getFIBBase().setFlags((short) (FIB.getFIBBase().getFlags() & 0xffff & 0x7eff & 0xffff));
      FIB.getFIBBase().setKey(0);
      
      FIB.getFIBRgFcLcb().changeOffsets(- FEncryptionHeaderSize);
      Dest.setPosition(0);
      FIB.saveToStream(Dest);
    }
    finally{
      SBUtils.freeAndNil(new Object[]{FIB});
    }
  }
  
  final void encryptWordDocumentStream(TElStream Source, TElStream Dest)
  {
    TElStream TmpStream = null;
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeWordFIB FIB = null;
    
    Source.setPosition(0);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    EncHandler.resetBlock(FDocumentType, 0, true);
    
    TmpStream = new TElMemoryStream();
    FIB = new TElOfficeWordFIB();
    try {
      FIB.loadFromStream(Source);
      FIB.getFIBBase().setFlags((short) ((FIB.getFIBBase().getFlags() & 0xffff | 256) & 0xffff)); // encrypted
      if ((EncHandler.getEncryptionVersionInfo().Major & 0xffff) == 0x0) 
      {
        FIB.getFIBBase().setFlags((short) ((FIB.getFIBBase().getFlags() & 0xffff | 32768) & 0xffff));
      }
      FIB.getFIBBase().setKey(FEncryptionHeaderSize);
      FIB.getFIBRgFcLcb().changeOffsets(FEncryptionHeaderSize);
      FIB.saveToStream(TmpStream);
      TmpStream.setPosition(0);
      
      EncHandler.encryptBlock(TmpStream, Dest, (long) 68, true);
      SBStreams.copyStream(TmpStream, Dest, 0, 68, false);
      
      EncHandler.encryptBlock(TmpStream, Dest, (long) (TmpStream.getLength() - TmpStream.getPosition()), false);
    }
    finally{
      SBUtils.freeAndNil(new Object[]{FIB});
      SBUtils.freeAndNil(new Object[]{TmpStream});
    }
    
    EncHandler.encryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
  }
  
  final void decryptWorkbookStream(TElStream Source, TElStream Dest)
  {
    int FilePassOfs = 0;
    int FilePassSize = 0;
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeWorkbookRecordInfo RecInfo = null;
    long Pos;
    int i;
    int k;
    boolean FirstBOF;
    boolean ExpectBOF;
    
    FilePassOfs = 0;
    FilePassSize = 0;
    Source.setPosition(0);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    EncHandler.resetBlock(FDocumentType, 0, true);
    
    RecInfo = new TElOfficeWorkbookRecordInfo();
    try {
      FirstBOF = true;
      ExpectBOF = true;
      while (! (Source.getPosition() + 4 > Source.getLength())) 
      {
        RecInfo.loadFromStream(Source);
        if (ExpectBOF) 
        {
          if ((RecInfo.getRecordType() & 0xffff) != 0x809) 
          {
            if (! FirstBOF) 
            {
              Source.setPosition(Source.getPosition() - 4);
              break;
            }
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_WORKBOOK_BOF_RECORD_NOT_FOUND, "Workbook BOF record not found");
          }
          ExpectBOF = false;
          FirstBOF = false;
        }
        if ((RecInfo.getRecordType() & 0xffff) != 0x2f || FilePassSize != 0) 
        {
          RecInfo.saveToStream(Dest);
          if ((RecInfo.getRecordType() & 0xffff) == 0x809 || (RecInfo.getRecordType() & 0xffff) == 0x194 || (RecInfo.getRecordType() & 0xffff) == 0x195 || (RecInfo.getRecordType() & 0xffff) == 0xe1 || (RecInfo.getRecordType() & 0xffff) == 0x138 || (RecInfo.getRecordType() & 0xffff) == 0x196) 
          {
            EncHandler.decryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) + 4), true);
            SBStreams.copyStream(Source, Dest, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
          }
          else if ((RecInfo.getRecordType() & 0xffff) == 0x85) 
          {
            SBStreams.copyStream(Source, Dest, Source.getPosition(), 4, false);
            EncHandler.decryptBlock(Source, Dest, (long) 8, true);
            EncHandler.decryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) - 4), false);
          }
          else
          {
            if ((RecInfo.getRecordType() & 0xffff) == 0xa) 
            {
              ExpectBOF = true;
            }
            EncHandler.decryptBlock(Source, Dest, (long) 4, true);
            EncHandler.decryptBlock(Source, Dest, (long) (RecInfo.getRecordSize() & 0xffff), false);
          }
        }
        else           /* FILEPASS record */
        {
          FilePassOfs = (int) (Source.getPosition() - 4);
          FilePassSize = (RecInfo.getRecordSize() & 0xffff) + 4;
          EncHandler.decryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) + 4), true);
          Source.setPosition(Source.getPosition() + (RecInfo.getRecordSize() & 0xffff));
        }
      }
      EncHandler.decryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
      if (FilePassOfs <= 0) 
      {
        return;
      }
      
      // the FILEPASS record was dropped, so shift the stream offsets that point past it
      Dest.setPosition(0);
      ExpectBOF = true;
      while (! (Dest.getPosition() + 4 > Dest.getLength())) 
      {
        RecInfo.loadFromStream(Dest);
        if (ExpectBOF) 
        {
          if ((RecInfo.getRecordType() & 0xffff) != 0x809) 
          {
            return;
          }
          ExpectBOF = false;
        }
        
        Pos = Dest.getPosition() + (RecInfo.getRecordSize() & 0xffff);
        
        if ((RecInfo.getRecordType() & 0xffff) == 0x20b) 
        {
          Dest.setPosition(Dest.getPosition() + 12);
          fixDecryptFilePointers(FilePassOfs, Dest, (int) ((Pos - Dest.getPosition()) >>> 2), - FilePassSize);
        }
        else if ((RecInfo.getRecordType() & 0xffff) == 0x85) 
        {
          fixDecryptFilePointers(FilePassOfs, Dest, 1, - FilePassSize);
        }
        else if ((RecInfo.getRecordType() & 0xffff) == 0xff) 
        {
          Dest.setPosition(Dest.getPosition() + 2);
          k = (int) ((Pos - Dest.getPosition()) >>> 3);
          
          for (i = 0; i <= k - 1; i++) 
          {
            fixDecryptFilePointers(FilePassOfs, Dest, 1, - FilePassSize);
            Dest.setPosition(Dest.getPosition() + 4);
          }
        }
        else if ((RecInfo.getRecordType() & 0xffff) == 0xa) 
        {
          ExpectBOF = true;
        }
        Dest.setPosition(Pos);
      }
    }
    finally{
      SBUtils.freeAndNil(new Object[]{RecInfo});
    }
  }
  
  public static final void fixDecryptFilePointers(int FilePassOfs, TElStream Stream, int Count, int Shift)
  {
    byte[] Buf = new byte[0];
    byte[][] BufRef = new byte[1][];
    int FilePointer = 0;
    
    try {
      BufRef[0] = Buf;
      SBUtils.setLength(BufRef, 4);
      Buf = BufRef[0];
      while (Count > 0 && Stream.read(Buf, 0, 4) == 4)
      {
        FilePointer = SBOfficeBinaryCore.bufferToInt32(Buf, 0);
        if (FilePassOfs < FilePointer) 
        {
          FilePointer = FilePointer + Shift;
          Stream.setPosition(Stream.getPosition() - 4);
          
          BufRef[0] = Buf;
          SBOfficeBinaryCore.int32ToBuffer(BufRef, 0, FilePointer);
          Buf = BufRef[0];
          Stream.write(Buf, 0, 4);
        }
        
        Count = Count -1;
      }
    }
    finally{
      SBUtils.releaseArray(new byte[][]{Buf});
    }
  }
  
  final void encryptWorkbookStream(TElStream Source, TElStream Dest)
  {
    int FilePassOfs = 0;
    int FilePassSize = 0;
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeWorkbookRecordInfo RecInfo = null;
    TElStream TmpStream = null;
    TElOfficeWorkbookFilePass FilePass = null;
    TElOfficeEncryptionInfo EncInfo = null;
    long Pos;
    int i;
    int k;
    boolean FirstBOF;
    boolean ExpectBOF;
    
    FilePassOfs = 0;
    FilePassSize = 0;
    Source.setPosition(0);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    EncHandler.resetBlock(FDocumentType, 0, true);
    
    RecInfo = new TElOfficeWorkbookRecordInfo();
    TmpStream = new TElMemoryStream();
    try {
      FirstBOF = true;
      ExpectBOF = true;
      while (! (Source.getPosition() + 4 > Source.getLength())) 
      {
        RecInfo.loadFromStream(Source);
        if (ExpectBOF) 
        {
          if ((RecInfo.getRecordType() & 0xffff) != 0x809) 
          {
            if (! FirstBOF) 
            {
              Source.setPosition(Source.getPosition() - 4);
              break;
            }
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_WORKBOOK_BOF_RECORD_NOT_FOUND, "Workbook BOF record not found");
          }
          ExpectBOF = false;
        }
        RecInfo.saveToStream(Dest);
        if ((RecInfo.getRecordType() & 0xffff) == 0x809 || (RecInfo.getRecordType() & 0xffff) == 0x2f || (RecInfo.getRecordType() & 0xffff) == 0x194 || (RecInfo.getRecordType() & 0xffff) == 0x195 || (RecInfo.getRecordType() & 0xffff) == 0xe1 || (RecInfo.getRecordType() & 0xffff) == 0x138 || (RecInfo.getRecordType() & 0xffff) == 0x196) 
        {
          EncHandler.encryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) + 4), true);
          SBStreams.copyStream(Source, Dest, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
        }
        else if ((RecInfo.getRecordType() & 0xffff) == 0x85) 
        {
          SBStreams.copyStream(Source, Dest, Source.getPosition(), 4, false);
          Dest.setPosition(Dest.getPosition() - 4);
          
          fixEncryptFilePointers(FilePassOfs, Dest, 1, FilePassSize);
          EncHandler.encryptBlock(Source, Dest, (long) 8, true);
          EncHandler.encryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) - 4), false);
        }
        else
        {
          if ((RecInfo.getRecordType() & 0xffff) == 0x20b) 
          {
            TmpStream.setLength(0);
            TmpStream.setPosition(0);
            SBStreams.copyStream(Source, TmpStream, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
            TmpStream.setPosition(12);
            fixEncryptFilePointers(FilePassOfs, TmpStream, (int) ((TmpStream.getLength() - TmpStream.getPosition()) >>> 2), FilePassSize);
            TmpStream.setPosition(0);
            EncHandler.encryptBlock(Source, Dest, (long) 4, true);
            EncHandler.encryptBlock(TmpStream, Dest, (long) (RecInfo.getRecordSize() & 0xffff), false);
          }
          else if ((RecInfo.getRecordType() & 0xffff) == 0xff) 
          {
            TmpStream.setLength(0);
            TmpStream.setPosition(0);
            SBStreams.copyStream(Source, TmpStream, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
            TmpStream.setPosition(2);
            k = (int) ((TmpStream.getLength() - TmpStream.getPosition()) >>> 3);
            
            for (i = 0; i <= k - 1; i++) 
            {
              fixEncryptFilePointers(FilePassOfs, TmpStream, 1, FilePassSize);
              TmpStream.setPosition(TmpStream.getPosition() + 4);
            }
            TmpStream.setPosition(0);
            EncHandler.encryptBlock(Source, Dest, (long) 4, true);
            EncHandler.encryptBlock(TmpStream, Dest, (long) (RecInfo.getRecordSize() & 0xffff), false);
          }
          else
          {
            if ((RecInfo.getRecordType() & 0xffff) == 0xa) 
            {
              ExpectBOF = true;
            }
            EncHandler.encryptBlock(Source, Dest, (long) 4, true);
            EncHandler.encryptBlock(Source, Dest, (long) (RecInfo.getRecordSize() & 0xffff), false);
          }
        }
        if (! FirstBOF) 
        {
          continue;
        }
        // insert the FILEPASS record right after the first BOF record
        FirstBOF = false;
        FilePassOfs = (int) Dest.getPosition();
        RecInfo.setRecordType((short) 0x2f);
        RecInfo.setRecordSize((short) 0);
        RecInfo.saveToStream(Dest);
        
        EncInfo = new TElOfficeEncryptionInfo();
        FilePass = new TElOfficeWorkbookFilePass();
        try {
          EncInfo.setEncryptionVersionInfo(EncHandler.getEncryptionVersionInfo());
          if ((EncInfo.getEncryptionVersionInfo().Major & 0xffff) <= 0x0) 
          {
            FilePass.setEncryptionType((short) 0x0);
          }
          else
          {
            FilePass.setEncryptionType((short) 0x1);
          }
          FilePass.saveToStream(Dest);
          if ((FilePass.getEncryptionType() & 0xffff) == 0x1) 
          {
            EncInfo.saveToStream(Dest);
          }
          
          EncHandler.saveToStream(Dest, FDocumentType);
        }
        finally{
          SBUtils.freeAndNil(new Object[]{FilePass});
          SBUtils.freeAndNil(new Object[]{EncInfo});
        }
        
        Pos = Dest.getPosition();
        FilePassSize = (int) (Pos - FilePassOfs);
        Dest.setPosition(FilePassOfs);
        RecInfo.setRecordSize((short) (FilePassSize - 4 & 0xffff));
        RecInfo.saveToStream(Dest);
        Dest.setPosition(Pos);
        EncHandler.encryptBlock(Source, Dest, (long) (FilePassSize), true);
      }
      EncHandler.encryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
    }
    finally{
      SBUtils.freeAndNil(new Object[]{TmpStream});
      SBUtils.freeAndNil(new Object[]{RecInfo});
    }
  }
  
  public static final void fixEncryptFilePointers(int FilePassOfs, TElStream Stream, int Count, int Shift)
  {
    byte[] Buf = new byte[0];
    byte[][] BufRef = new byte[1][];
    int FilePointer = 0;
    
    try {
      BufRef[0] = Buf;
      SBUtils.setLength(BufRef, 4);
      Buf = BufRef[0];
      while (Count > 0 && Stream.read(Buf, 0, 4) == 4)
      {
        FilePointer = SBOfficeBinaryCore.bufferToInt32(Buf, 0);
        if (FilePassOfs < FilePointer) 
        {
          FilePointer = FilePointer + Shift;
          Stream.setPosition(Stream.getPosition() - 4);
          
          BufRef[0] = Buf;
          SBOfficeBinaryCore.int32ToBuffer(BufRef, 0, FilePointer);
          Buf = BufRef[0];
          Stream.write(Buf, 0, 4);
        }
        
        Count = Count -1;
      }
    }
    finally{
      SBUtils.releaseArray(new byte[][]{Buf});
    }
  }
  
  final void processDocumentStream(TElStream Source, TElStream Dest, boolean Encrypt)
  {
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    
    Source.setPosition(0);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    EncHandler.resetBlock(FDocumentType, 0, true);
    if (! Encrypt) 
    {
      EncHandler.decryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
    }
    else
    {
      EncHandler.encryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
    }
  }
  
  final void processPicturesStream(TElStream Source, TElStream Dest, boolean Encrypt)
  {
    byte[] Buf = new byte[0];
    byte[][] BufRef = new byte[1][];
    
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficePowerPointRecordHeader RecHdr = null;
    long Pos = 0;
    long Size = 0;
    int i;
    
    Source.setPosition(0);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    
    RecHdr = new TElOfficePowerPointRecordHeader();
    try {
      while (! (Source.getPosition() + 8 > Source.getLength())) 
      {
        EncHandler.resetBlock(FDocumentType, 0, false);
        if (! Encrypt) 
        {
          Pos = Dest.getPosition();
          EncHandler.decryptBlock(Source, Dest, (long) 8, false);
          Dest.setPosition(Pos);
          RecHdr.loadFromStream(Dest);
        }
        else
        {
          Pos = Source.getPosition();
          RecHdr.loadFromStream(Source);
          Source.setPosition(Pos);
          EncHandler.encryptBlock(Source, Dest, (long) 8, false);
        }
        
        if ((RecHdr.getRecordType() & 0xffff) != (int) 0xf007 && ((RecHdr.getRecordType() & 0xffff) < 0xf018 || (RecHdr.getRecordType() & 0xffff) > 0xf117)) // OfficeArtBStoreContainerFileBlock
        {
          throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ART_BSTORE_CONTAINER_FILE_BLOCK, "Invalid OfficeArtBStoreContainerFileBlock");
        }
        if (Source.getPosition() + (RecHdr.getRecordLength() & 0xffffffffl) > Source.getLength()) 
        {
          throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ART_BSTORE_CONTAINER_FILE_BLOCK, "Invalid OfficeArtBStoreContainerFileBlock");
        }
        Size = RecHdr.getRecordLength() & 0xffffffffl;
        
        if ((RecHdr.getRecordType() & 0xffff) < 0xf01a || (RecHdr.getRecordType() & 0xffff) > 0xf020) 
        {
          if ((RecHdr.getRecordType() & 0xffff) != 0xf007) 
          {
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ART_BSTORE_CONTAINER_FILE_BLOCK, "Unsupported OfficeArtBStoreContainerFileBlock");
          }
          
          i = -1;
          do 
          {
            i = i + 1;
            
            if (FBSERecordSizes[i] > Size) 
            {
              throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ART_BSTORE_CONTAINER_FILE_BLOCK, "Invalid OfficeArtBStoreContainerFileBlock");
            }
            
            EncHandler.resetBlock(FDocumentType, 0, false);
            if (! Encrypt) 
            {
              EncHandler.decryptBlock(Source, Dest, (long) (FBSERecordSizes[i]), false);
            }
            else
            {
              EncHandler.encryptBlock(Source, Dest, (long) (FBSERecordSizes[i]), false);
            }
            Size = Size - FBSERecordSizes[i];
          }
          while (! (i >= 10));
          
          // length byte located 3 bytes before the current position
          BufRef[0] = Buf;
          SBUtils.setLength(BufRef, 1);
          Buf = BufRef[0];
          if (! Encrypt) 
          {
            Pos = Dest.getPosition();
            Dest.setPosition(Dest.getPosition() - 3);
            Dest.read(Buf, 0, 1);
            Dest.setPosition(Pos);
          }
          else
          {
            Pos = Source.getPosition();
            Source.setPosition(Source.getPosition() - 3);
            Source.read(Buf, 0, 1);
            Source.setPosition(Pos);
          }
          if ((Buf[0] & 0xff) > 0) 
          {
            if ((Buf[0] & 0xff) > Size) 
            {
              throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ART_BSTORE_CONTAINER_FILE_BLOCK, "Invalid OfficeArtBStoreContainerFileBlock");
            }
            EncHandler.resetBlock(FDocumentType, 0, false);
            if (! Encrypt) 
            {
              EncHandler.decryptBlock(Source, Dest, (long) (Buf[0] & 0xff), false);
            }
            else
            {
              EncHandler.encryptBlock(Source, Dest, (long) (Buf[0] & 0xff), false);
            }
            Size = Size - (Buf[0] & 0xff);
          }
          
          EncHandler.resetBlock(FDocumentType, 0, false);
          if (! Encrypt) 
          {
            EncHandler.decryptBlock(Source, Dest, (long) Size, false);
            continue;
          }
          
          EncHandler.encryptBlock(Source, Dest, (long) Size, false);
          continue;
        }
        
        if (Size < 16) 
        {
          throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ART_BSTORE_CONTAINER_FILE_BLOCK, "Invalid OfficeArtBStoreContainerFileBlock");
        }
        EncHandler.resetBlock(FDocumentType, 0, false);
        if (! Encrypt) 
        {
          EncHandler.decryptBlock(Source, Dest, (long) 16, false);
        }
        else
        {
          EncHandler.encryptBlock(Source, Dest, (long) 16, false);
        }
        Size = Size - 16;
        
        if ((RecHdr.getRecordType() & 0xffff) == 0xf01a && (RecHdr.getRecordInstance() & 0xffff) == 0x3D5
          || (RecHdr.getRecordType() & 0xffff) == 0xf01b && (RecHdr.getRecordInstance() & 0xffff) == 0x217
          || (RecHdr.getRecordType() & 0xffff) == 0xf01c && (RecHdr.getRecordInstance() & 0xffff) == 0x543
          || (RecHdr.getRecordType() & 0xffff) == 0xf01d && ((RecHdr.getRecordInstance() & 0xffff) == 0x46B || (RecHdr.getRecordInstance() & 0xffff) == 0x6E3)
          || (RecHdr.getRecordType() & 0xffff) == 0xf01e && (RecHdr.getRecordInstance() & 0xffff) == 0x6E1
          || (RecHdr.getRecordType() & 0xffff) == 0xf01f && (RecHdr.getRecordInstance() & 0xffff) == 0x7A9
          || (RecHdr.getRecordType() & 0xffff) == 0xf020 && (RecHdr.getRecordInstance() & 0xffff) == 0x6E5) 
        {
          if (Size < 16) 
          {
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ART_BSTORE_CONTAINER_FILE_BLOCK, "Invalid OfficeArtBStoreContainerFileBlock");
          }
          EncHandler.resetBlock(FDocumentType, 0, false);
          if (! Encrypt) 
          {
            EncHandler.decryptBlock(Source, Dest, (long) 16, false);
          }
          else
          {
            EncHandler.encryptBlock(Source, Dest, (long) 16, false);
          }
          Size = Size - 16;
        }
        
        if ((RecHdr.getRecordType() & 0xffff) >= 0xf01a && (RecHdr.getRecordType() & 0xffff) <= 0xf01c) 
        {
          if (Size < 34) 
          {
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ART_BSTORE_CONTAINER_FILE_BLOCK, "Invalid OfficeArtBStoreContainerFileBlock");
          }
          EncHandler.resetBlock(FDocumentType, 0, false);
          if (! Encrypt) 
          {
            EncHandler.decryptBlock(Source, Dest, (long) 34, false);
          }
          else
          {
            EncHandler.encryptBlock(Source, Dest, (long) 34, false);
          }
          Size = Size - 34;
        }
        else
        {
          if (Size < 1) 
          {
            throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ART_BSTORE_CONTAINER_FILE_BLOCK, "Invalid OfficeArtBStoreContainerFileBlock");
          }
          EncHandler.resetBlock(FDocumentType, 0, false);
          if (! Encrypt) 
          {
            EncHandler.decryptBlock(Source, Dest, (long) 1, false);
          }
          else
          {
            EncHandler.encryptBlock(Source, Dest, (long) 1, false);
          }
          Size = Size - 1;
        }
        
        EncHandler.resetBlock(FDocumentType, 0, false);
        if (! Encrypt) 
        {
          EncHandler.decryptBlock(Source, Dest, (long) Size, false);
        }
        else
        {
          EncHandler.encryptBlock(Source, Dest, (long) Size, false);
        }
      }
    }
    finally{
      SBUtils.freeAndNil(new Object[]{RecHdr});
      SBUtils.releaseArray(new byte[][]{Buf});
    }
  }
  
  final void processSpreadsheetStream(TElStream Source, TElStream Dest, boolean Encrypt)
  {
    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElOfficeWorkbookRecordInfo RecInfo = null;
    boolean ExpectBOF;
    
    Source.setPosition(0);
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    EncHandler.resetBlock(FDocumentType, 0, true);
    
    RecInfo = new TElOfficeWorkbookRecordInfo();
    try {
      ExpectBOF = true;
      while (! (Source.getPosition() + 4 > Source.getLength())) 
      {
        RecInfo.loadFromStream(Source);
        if (ExpectBOF) 
        {
          if ((RecInfo.getRecordType() & 0xffff) != 0x809) 
          {
            Source.setPosition(Source.getPosition() - 4);
            break;
          }
          ExpectBOF = false;
        }
        RecInfo.saveToStream(Dest);
        if ((RecInfo.getRecordType() & 0xffff) == 0x809 || (RecInfo.getRecordType() & 0xffff) == 0x2f || (RecInfo.getRecordType() & 0xffff) == 0x194 || (RecInfo.getRecordType() & 0xffff) == 0x195 || (RecInfo.getRecordType() & 0xffff) == 0xe1 || (RecInfo.getRecordType() & 0xffff) == 0x138 || (RecInfo.getRecordType() & 0xffff) == 0x196) 
        {
          if (! Encrypt) 
          {
            EncHandler.decryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) + 4), true);
          }
          else
          {
            EncHandler.encryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) + 4), true);
          }
          SBStreams.copyStream(Source, Dest, Source.getPosition(), RecInfo.getRecordSize() & 0xffff, false);
        }
        else if ((RecInfo.getRecordType() & 0xffff) == 0x85) 
        {
          SBStreams.copyStream(Source, Dest, Source.getPosition(), 4, false);
          if (! Encrypt) 
          {
            EncHandler.decryptBlock(Source, Dest, (long) (8), true);
            EncHandler.decryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) - 4), false);
          }
          else
          {
            EncHandler.encryptBlock(Source, Dest, (long) (8), true);
            EncHandler.encryptBlock(Source, Dest, (long) ((RecInfo.getRecordSize() & 0xffff) - 4), false);
          }
        }
        else
        {
          if ((RecInfo.getRecordType() & 0xffff) == 0xa) 
          {
            ExpectBOF = true;
          }
          if (! Encrypt) 
          {
            EncHandler.decryptBlock(Source, Dest, (long) (4), true);
            EncHandler.decryptBlock(Source, Dest, (long) (RecInfo.getRecordSize() & 0xffff), false);
          }
          else
          {
            EncHandler.encryptBlock(Source, Dest, (long) (4), true);
            EncHandler.encryptBlock(Source, Dest, (long) (RecInfo.getRecordSize() & 0xffff), false);
          }
        }
      }
      if (! Encrypt) 
      {
        EncHandler.decryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
      }
      else
      {
        EncHandler.encryptBlock(Source, Dest, (long) (Source.getLength() - Source.getPosition()), false);
      }
    }
    finally{
      SBUtils.freeAndNil(new Object[]{RecInfo});
    }
  }
  
  final void processStorage(TElCompoundFileStorageEntry SourceStorage, TElCompoundFileStorageEntry DestStorage, ArrayList EncDescriptors, String Path, boolean Encrypt)
  {
    String s = "";
    byte[] Buf = new byte[0];
    byte[][] BufRef = new byte[1][];

    TElOfficeBinaryCustomEncryptionHandler EncHandler = null;
    TElCompoundFileCustomEntry CustomEntry = null;
    TElCompoundFileStreamEntry SrcStreamEntry = null;
    TElCompoundFileStreamEntry DstStreamEntry = null;
    TElCompoundFileVirtualStream SrcVS = null;
    TElCompoundFileVirtualStream DstVS = null;
    TElCompoundFileVirtualStream EncVS = null;
    
    EncHandler = (TElOfficeBinaryCustomEncryptionHandler) getEncryptionHandler();
    
    CustomEntry = SourceStorage.getFirstChild();
    EncVS = null;
    try {
      while (CustomEntry != null)
      {
        if (! (CustomEntry instanceof TElCompoundFileStorageEntry)) 
        {
          if (EncHandler.isStreamEncryptedInEncryptionStream(Path + CustomEntry.getName(), FDocumentType)) 
          {
            if (Encrypt) // add stream to the encryption stream
            {
              if (EncVS == null) // create the encryption stream if it does not exist
              {
                DstStreamEntry = ((TElCompoundFileCustomEntry) DestStorage).getStorage().getRootEntry().getStream(getEncryptionStreamName());
                if (DstStreamEntry == null) 
                {
                  DstStreamEntry = ((TElCompoundFileCustomEntry) DestStorage).getStorage().getRootEntry().createStream(getEncryptionStreamName());
                }
                EncVS = DstStreamEntry.getStream();
                if (EncVS.getSize() == 0) 
                {
                  BufRef[0] = Buf;
                  SBUtils.setLength(BufRef, 8);
                  Buf = BufRef[0];
                  EncVS.write(Buf, 0, Buf != null ? Buf.length : 0);
                }
              }
              
              addStreamEntryToEncryptionStream((TElCompoundFileStreamEntry) CustomEntry, EncVS, EncDescriptors);
            }
          }
          else
          {
            if (system.fpc_unicodestr_compare_equal(Path, "/") == 0) 
            {
              if (system.fpc_unicodestr_compare_equal(CustomEntry.getName(), getEncryptionStreamName()) == 0) 
              {
                CustomEntry = SourceStorage.getNextEntry(CustomEntry);
                continue;
              }
            }
            
            SrcStreamEntry = (TElCompoundFileStreamEntry) CustomEntry;
            DstStreamEntry = DestStorage.createStream(SrcStreamEntry.getName());
            SrcVS = SrcStreamEntry.getStream();
            try {
              SrcVS.setPosition(0);
              DstVS = DstStreamEntry.getStream();
              try {
                DstVS.setPosition(0);
                
                s = Path + SrcStreamEntry.getName();
                if (! EncHandler.isStreamEncrypted(s, FDocumentType)) 
                {
                  SBStreams.copyStream(SrcVS, DstVS, 0, SrcVS.getSize(), true);
                }
                else
                {
                  switch (FDocumentType.fpcOrdinal())
                  {
                    case 1 /* TSBOfficeBinaryDocumentType.dtDocument */ :
                      if (system.fpc_unicodestr_compare_equal(s, "/0Table") != 0 && system.fpc_unicodestr_compare_equal(s, "/1Table") != 0) 
                      {
                        if (system.fpc_unicodestr_compare_equal(s, "/WordDocument") != 0) 
                        {
                          processDocumentStream(SrcVS, DstVS, Encrypt);
                        }
                        else
                        {
                          if (! Encrypt) 
                          {
                            decryptWordDocumentStream(SrcVS, DstVS);
                          }
                          else
                          {
                            encryptWordDocumentStream(SrcVS, DstVS);
                          }
                        }
                      }
                      else if (! Encrypt) 
                      {
                        decryptTableStream(SrcVS, DstVS);
                      }
                      else
                      {
                        encryptTableStream(SrcVS, DstVS);
                      }
                      
                      break;
                    case 2 /* TSBOfficeBinaryDocumentType.dtSpreadsheet */ :
                      if (system.fpc_unicodestr_compare_equal(s, "/Workbook") != 0) 
                      {
                        processSpreadsheetStream(SrcVS, DstVS, Encrypt);
                      }
                      else
                      {
                        if (! Encrypt) 
                        {
                          decryptWorkbookStream(SrcVS, DstVS);
                        }
                        else
                        {
                          encryptWorkbookStream(SrcVS, DstVS);
                        }
                      }
                      
                      break;
                    case 3 /* TSBOfficeBinaryDocumentType.dtPresentation */ :
                      if (system.fpc_unicodestr_compare_equal(s, "/PowerPoint Document") != 0) 
                      {
                        if (system.fpc_unicodestr_compare_equal(s, "/Pictures") == 0) 
                        {
                          processPicturesStream(SrcVS, DstVS, Encrypt);
                        }
                      }
                      else if (! Encrypt) 
                      {
                        decryptPowerPointDocument(SrcVS, DstVS);
                      }
                      else
                      {
                        encryptPowerPointDocument(SrcVS, DstVS);
                      }
                      
                      break;
                    default:
                      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DOCUMENT_TYPE, "Invalid document type");  
                  }
                }
              }
              finally{
                DstVS.close();
              }
            }
            finally{
              SrcVS.close();
            }
          }
        }
        else
        {
          if (EncHandler.isStorageEncryptedInEncryptionStream(Path + CustomEntry.getName(), FDocumentType)) 
          {
            if (Encrypt) // add storage to the encryption stream
            {
              if (EncVS == null) // create the encryption stream if it does not exist
              {
                DstStreamEntry = ((TElCompoundFileCustomEntry) DestStorage).getStorage().getRootEntry().getStream(getEncryptionStreamName());
                if (DstStreamEntry == null) 
                {
                  DstStreamEntry = ((TElCompoundFileCustomEntry) DestStorage).getStorage().getRootEntry().createStream(getEncryptionStreamName());
                }
                EncVS = DstStreamEntry.getStream();
                if (EncVS.getSize() == 0) 
                {
                  BufRef[0] = Buf;
                  SBUtils.setLength(BufRef, 8);
                  Buf = BufRef[0];
                  EncVS.write(Buf, 0, Buf != null ? Buf.length : 0);
                }
              }
              
              addStorageEntryToEncryptionStream((TElCompoundFileStorageEntry) CustomEntry, EncVS, EncDescriptors);
            }
          }
          else
          {
            TElCompoundFileStorageEntry DstStorage = DestStorage.createSubStorage(CustomEntry.getName());
            processStorage((TElCompoundFileStorageEntry) CustomEntry, DstStorage, EncDescriptors, Path + CustomEntry.getName() + "/", Encrypt);
          }
        }
        
        CustomEntry = SourceStorage.getNextEntry(CustomEntry);
      }
      
      if (system.fpc_unicodestr_compare_equal(Path, "/") != 0 || FDocumentType.fpcOrdinal() != 3 /* TSBOfficeBinaryDocumentType.dtPresentation */ ) 
      {
        return;
      }
      
      DstStreamEntry = DestStorage.getStream("Current User");
      if (DstStreamEntry == null) 
      {
        return;
      }
      
      DstVS = DstStreamEntry.getStream();
      try {
        updatePowerPointCurrentUserStream(DstVS, Encrypt);
      }
      finally{
        DstVS.close();
      }
    }
    finally{
      if (EncVS != null) 
      {
        EncVS.close();
      }
      SBUtils.releaseArray(new byte[][]{Buf});
      SBUtils.releaseString(new String[]{s});
    }
  }
  
  final void updatePowerPointCurrentUserStream(TElStream Stream, boolean Encrypt)
  {
    byte[] Buf = new byte[0];
    byte[][] BufRef = new byte[1][];
    
    if (Stream.getLength() < 20) 
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CURRENT_USER_STREAM_SIZE, "Invalid Current User stream size");
    }
    
    try {
      BufRef[0] = Buf;
      SBUtils.setLength(BufRef, 8);
      Buf = BufRef[0];
      if (! Encrypt) 
      {
        BufRef[0] = Buf;
        SBZipUtils.uint32ToBuffer(BufRef, 0, 0xe391c05f);
        Buf = BufRef[0];
      }
      else
      {
        BufRef[0] = Buf;
        SBZipUtils.uint32ToBuffer(BufRef, 0, 0xf3d1c4df);
        Buf = BufRef[0];
      }
      BufRef[0] = Buf;
      SBZipUtils.uint32ToBuffer(BufRef, 4, FPPTNewOffsetToCurrentEdit);
      Buf = BufRef[0];
      Stream.setPosition(12);
      Stream.write(Buf, 0, Buf != null ? Buf.length : 0);
    }
    finally{
      SBUtils.releaseArray(new byte[][]{Buf});
    }
  }
  
  public final boolean getEncryptable()
  {
    boolean result = false;
    
    if (FEncrypted || getIsSigned()) 
    {
      result = false;
    }
    else
    {
      result = true;
    }
    
    return result;
  }
  
  public final boolean getIsSigned()
  {
    boolean result;
    
    // Returns True if document has at least one signature handler, False otherwise.
    
    if (getSignatureHandlerCount() <= 0) 
    {
      result = false;
    }
    else
    {
      result = true;
    }
    
    return result;
  }
  
  public final boolean getSignable()
  {
    boolean result = false;
    
    // Retrieve Signable property.
    // Returns True if document can be signed, False otherwise.
    
    if (FDocumentFormat != TSBOfficeDocumentFormat.dfBinary || FDocumentType == TSBOfficeBinaryDocumentType.dtSpreadsheet && SBOffice.isSharedWorkbook(FStorage)) 
    {
      result = false;
    }
    else
    {
      result = true;
    }
    
    return result;
  }
  
  public final int getSignatureHandlerCount()
  {
    int result = 0;
    
    result = FSignatureHandlers.getCount();
    
    return result;
  }
  
  public final void setEncryptionHandler(TElOfficeCustomEncryptionHandler Value)
  {
    if (! FEncrypted) 
    {
      FEncryptionHandler = Value;
    }
    else
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTION_HANDLER_CHANGE_FAILED, "Cannot change encryption handler");
    }
  }
  
  public final TElOfficeBinaryCustomSignatureHandler getSignatureHandler(int Index)
  {
    TElOfficeBinaryCustomSignatureHandler result = null;
    
    // Retrieve SignatureHandlers property.
    // Returns instance of TElOfficeBinaryCustomSignatureHandler object associated with signature.
    // Index parameter specifies the index of the signature handler to retrieve.
    // Indexes of signature handlers are counted from zero (0).
    
    if (Index < 0 || FSignatureHandlers.getCount() <= Index) 
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
    }
    result = (TElOfficeBinaryCustomSignatureHandler) FSignatureHandlers.getItem(Index);
    
    return result;
  }
  
  public TElOfficeBinaryDocument()
  {
      FStorage = new TElCompoundFileStorage();
      FDataSpaceMap = new TElOfficeDataSpaceMap();
      FDataSpaceDefinition = new TElOfficeDataSpaceDefinition();
      FSignatureHandlers = new ArrayList();
      FOwnSignatureHandlers = new ArrayList();
      FIntermediateCertificatesStorage = new TElMemoryCertStorage(null);
      
      FOwnEncryptionHandler = false;
      
      FDocumentFormat = TSBOfficeDocumentFormat.dfUnknown;
      FDocumentType = TSBOfficeBinaryDocumentType.dtUnknown;
  }

  @Override
  public void Destroy()
  {
    Object[] Ref;
    
    close();
    Ref = new Object[]{FSignatureHandlers};
    SBUtils.freeAndNil(Ref);
    FSignatureHandlers = (ArrayList) Ref[0];
    Ref = new Object[]{FOwnSignatureHandlers};
    SBUtils.freeAndNil(Ref);
    FOwnSignatureHandlers = (ArrayList) Ref[0];
    Ref = new Object[]{FIntermediateCertificatesStorage};
    SBUtils.freeAndNil(Ref);
    FIntermediateCertificatesStorage = (TElMemoryCertStorage) Ref[0];
    Ref = new Object[]{FDataSpaceMap};
    SBUtils.freeAndNil(Ref);
    FDataSpaceMap = (TElOfficeDataSpaceMap) Ref[0];
    Ref = new Object[]{FDataSpaceDefinition};
    SBUtils.freeAndNil(Ref);
    FDataSpaceDefinition = (TElOfficeDataSpaceDefinition) Ref[0];
    Ref = new Object[]{FStorage};
    SBUtils.freeAndNil(Ref);
    FStorage = (TElCompoundFileStorage) Ref[0];
    
    super.Destroy();
  }
  
  public final void open(TElStream Stream)
  {
    // Opens document from Stream.
    // This implementation of Open is equivalent to calling Open with False (do not own Source stream) and False (not read-only)
    open(Stream, false, false);
  }
  
  public final void open(TElStream Stream, boolean OwnStream)
  {
    // Opens document from Stream.
    open(Stream, OwnStream, false);
  }
  
  public final void open(TElStream Stream, boolean OwnStream, boolean ReadOnly)
  {
    // Opens document from Stream.
    close();
    
    FStorage.open(Stream, OwnStream, ReadOnly);
    FDocumentFormat = TSBOfficeDocumentFormat.dfBinary;
    extractDocumentInfo();
  }
  
  public final void close()
  {
    // Closes all opened files and frees associated resources.
    int i;
    Object[] Ref;
    
    if (FUpdateSignatureStream) 
    {
      updateSignatureStream();
    }
    for (i = 0; i <= FOwnSignatureHandlers.getCount() - 1; i++) 
    {
      ((TElOfficeBinaryCustomSignatureHandler) FOwnSignatureHandlers.getItem(i)).Free();
      FOwnSignatureHandlers.setItem(i, null);
    }
    ((java.util.ArrayList) FOwnSignatureHandlers).clear();
    ((java.util.ArrayList) FSignatureHandlers).clear();
    ((TElCustomCertStorage) FIntermediateCertificatesStorage).clear();
    if (! FOwnEncryptionHandler) 
    {
      FEncryptionHandler = null;
    }
    else
    {
      Ref = new Object[]{FEncryptionHandler};
      SBUtils.freeAndNil(Ref);
      FEncryptionHandler = (TElOfficeCustomEncryptionHandler) Ref[0];
    }
    FOwnEncryptionHandler = false;
    FDocumentFormat = TSBOfficeDocumentFormat.dfUnknown;
    FDocumentType = TSBOfficeBinaryDocumentType.dtUnknown;
    FEncrypted = false;
    
    FStorage.close();
  }
  
  public final void flush()
  {
    // Flushes all unsaved information to the underlying storage.
    if (FUpdateSignatureStream) 
    {
      updateSignatureStream();
    }
    
    FStorage.flush();
  }
  
  public final void decryptTo(TElStream NewStream)
  {
    // Decrypts the opened file and saves it in the new stream.
    
    TElCompoundFileStreamEntry StreamEntry = null;
    TElCompoundFileVirtualStream VS = null;
    TElCompoundFileStorage NewStorage = null;
    
    SBUtils.checkLicenseKey();
    
    if (! SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
    if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) 
    {
      SBOffice.tickCounter();
    }
    
    if (! FEncrypted) 
    {
      throw new EElOfficeDocumentError(733196, "Document is not encrypted");
    }
    
    if (FDocumentFormat == TSBOfficeDocumentFormat.dfOpenXML) 
    {
      if (! (FEncryptionHandler instanceof TElOfficeOpenXMLCustomEncryptionHandler)) 
      {
        throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HANDLER, "Invalid encryption handler");
      }
      
      StreamEntry = FStorage.getRootEntry().getStream("EncryptedPackage");
      if (StreamEntry == null) 
      {
        throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTED_PACKAGE_ENTRY_NOT_FOUND, "EncryptedPackage stream entry not found");
      }
      
      VS = StreamEntry.getStream();
      try {
        VS.setPosition(0);
        ((TElOfficeOpenXMLCustomEncryptionHandler) FEncryptionHandler).decryptStream(VS, NewStream);
      }
      finally{
        VS.close();
      }
    }
    else
    {
      if (! (FEncryptionHandler instanceof TElOfficeBinaryCustomEncryptionHandler)) 
      {
        throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HANDLER, "Invalid encryption handler");
      }
      if (! ((TElOfficeBinaryCustomEncryptionHandler) FEncryptionHandler).canEncrypt(FDocumentType)) 
      {
        throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTION_HANDLER_CANT_ENCRYPT_DOCUMENT, "Cannot encrypt document using this encryption handler");
      }
      
      NewStorage = new TElCompoundFileStorage();
      try {
        NewStorage.createNew(NewStream, 3);
        processStorage(FStorage.getRootEntry(), NewStorage.getRootEntry(), null, "/", false);
        
        StreamEntry = FStorage.getRootEntry().getStream(getEncryptionStreamName());
        if (StreamEntry != null) 
        {
          VS = StreamEntry.getStream();
          try {
            decryptEncryptionStream(VS, NewStorage.getRootEntry());
          }
          finally{
            VS.close();
          }
        }
      }
      finally{
        SBUtils.freeAndNil(new Object[]{NewStorage});
      }
    }
  }
  
  public final void encryptTo(TElStream NewStream)
  {
    // Encrypts the opened file and saves it in the new stream.
    
    TElCompoundFileStorage NewStorage = null;
    TElCompoundFileStreamEntry StreamEntry = null;
    TElCompoundFileVirtualStream VS = null;
    ArrayList EncDescriptors = null;
    int i;
    
    SBUtils.checkLicenseKey();
    
    if (! SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
    if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) 
    {
      SBOffice.tickCounter();
    }
    
    if (getIsEncrypted()) 
    {
      throw new EElOfficeDocumentError(733215, "Cannot encrypt encrypted document");
    }
    
    if (! (getSignatureHandlerCount() <= 0)) 
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTION_FAILED_DOCUMENT_SIGNED, "Cannot encrypt signed document");
    }
    
    if (FDocumentFormat != TSBOfficeDocumentFormat.dfBinary) 
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DOCUMENT_FORMAT, "Invalid document format");
    }
    
    if (! (FEncryptionHandler instanceof TElOfficeBinaryCustomEncryptionHandler)) 
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HANDLER, "Invalid encryption handler");
    }
    if (! ((TElOfficeBinaryCustomEncryptionHandler) FEncryptionHandler).canEncrypt(FDocumentType)) 
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTION_HANDLER_CANT_ENCRYPT_DOCUMENT, "Cannot encrypt document using this encryption handler");
    }
    
    NewStorage = new TElCompoundFileStorage();
    try {
      NewStorage.createNew(NewStream, 3);
      EncDescriptors = new ArrayList();
      try {
        processStorage(FStorage.getRootEntry(), NewStorage.getRootEntry(), EncDescriptors, "/", true);
        
        StreamEntry = NewStorage.getRootEntry().getStream(getEncryptionStreamName());
        if (StreamEntry != null) 
        {
          VS = StreamEntry.getStream();
          try {
            finalizeEncryptionStream(VS, EncDescriptors);
          }
          finally{
            VS.close();
          }
        }
      }
      finally{
        for (i = 0; i <= EncDescriptors.getCount() - 1; i++) 
        {
          ((TElOfficeEncryptedStreamDescriptor) EncDescriptors.getItem(i)).Free();
          EncDescriptors.setItem(i, null);
        }
        SBUtils.freeAndNil(new Object[]{EncDescriptors});
      }
    }
    finally{
      SBUtils.freeAndNil(new Object[]{NewStorage});
    }
  }
  
  public final int addSignature(TElOfficeBinaryCustomSignatureHandler Handler)
  {
    int result = 0;
    
    //Adds signature handler to the list of signatures.
    //Returns index of added signature handler.
    
    result = addSignature(Handler, false);
    
    return result;
  }
  
  public final int addSignature(TElOfficeBinaryCustomSignatureHandler Handler, boolean OwnHandler)
  {
    int result = 0;
    
    //Adds reference of signature handler to the list of signatures.
    //Returns index of added signature handler.
    
    SBUtils.checkLicenseKey();
    
    if (! SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
    if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) 
    {
      SBOffice.tickCounter();
    }
    
    if (FDocumentFormat != TSBOfficeDocumentFormat.dfBinary) 
    {
      throw new EElOfficeDocumentError(733197, "Operation is not supported for this document format");
    }
    if (FDocumentType == TSBOfficeBinaryDocumentType.dtSpreadsheet && SBOffice.isSharedWorkbook(FStorage)) 
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_SHARED_WORKBOOK_CANT_SIGN, "Cannot sign shared workbook");
    }
    
    Handler.reset();
    Handler.FStorage = getStorage();
    Handler.FIntermediateCertificatesStorage = FIntermediateCertificatesStorage;
    
    if (TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(Handler.getClass(), "urn:schemas-eldos-com:signatures", TSBOfficeDocumentFormat.dfBinary)) 
    {
      FUpdateSignatureStream = true;
    }
    
    result = FSignatureHandlers.add(Handler);
    if (OwnHandler) 
    {
      FOwnSignatureHandlers.add(Handler);
    }
    
    return result;
  }
  
  public final void removeSignature(int Index)
  {
    // Removes signature associated with given SignatureHandler.
   
    TElOfficeBinaryCustomSignatureHandler SigHandler = null, TmpHandler = null;
    int i;
    boolean Found;
    
    SBUtils.checkLicenseKey();
    if (! SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
    if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) 
    {
      SBOffice.tickCounter();
    }
    
    SigHandler = getSignatureHandler(Index);
    FSignatureHandlers.removeAt(Index);
    if (SigHandler.getSignatureStreamEntry() != null) 
    {
      Found = false;
      for (i = 0; i <= FSignatureHandlers.getCount() - 1; i++) 
      {
        TmpHandler = (TElOfficeBinaryCustomSignatureHandler) FSignatureHandlers.getItem(i);
        if (TmpHandler.getSignatureStreamEntry() != null) 
        {
          if (system.fpc_unicodestr_compare_equal(TmpHandler.getSignatureStreamEntry().getName(), SigHandler.getSignatureStreamEntry().getName()) == 0) 
          {
            Found = true;
            break;
          }
        }
      }
      
      if (! Found) 
      {
        SigHandler.getSignatureStreamEntry().getParent().deleteStream(SigHandler.getSignatureStreamEntry().getName());
      }
      else
      {
        FUpdateSignatureStream = true;
      }
      
      SigHandler.reset();
    }
    
    i = ((java.util.ArrayList) FOwnSignatureHandlers).indexOf(SigHandler);
    if (i >= 0) 
    {
      FOwnSignatureHandlers.removeAt(i);
      SBUtils.freeAndNil(new Object[]{SigHandler});
    }
  }
  
  public final void completeAsyncSign(TElOfficeBinaryCustomSignatureHandler Handler, TElDCAsyncState State)
  {
    // Completes asynchronous signing.
    
    if (FDocumentFormat != TSBOfficeDocumentFormat.dfBinary) 
    {
      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_FORMAT_UNSUPPORTED_OPERATION, "Operation is not supported for this document format");
    }
    
    if (TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(Handler.getClass(), "urn:schemas-eldos-com:signatures", TSBOfficeDocumentFormat.dfBinary)) 
    {
      FUpdateSignatureStream = true;
    }
    Handler.completeAsyncSign(State);
  }
  
  public boolean getIsEncrypted()
  {
    boolean result = false;
    
    // Public getter for IsEncrypted property.
    // Returns True if opened document is encrypted, False otherwise.
    result = FEncrypted;
    return result;
  }
  
  public TSBOfficeDocumentFormat getDocumentFormat()
  {
    TSBOfficeDocumentFormat result = TSBOfficeDocumentFormat.dfUnknown;
    
    // Public getter for DocumentFormat property.
    // The property contains value of TSBOfficeDocumentFormat enumeration type.
    // Returned value is dfUnknown if document format was not recognized or document was not yet opened.
    result = FDocumentFormat;
    return result;
  }
  
  public TSBOfficeBinaryDocumentType getDocumentType()
  {
    TSBOfficeBinaryDocumentType result = TSBOfficeBinaryDocumentType.dtUnknown;
    
    // Public getter for DocumentType property.
    // The property contains value of TSBOfficeBinaryDocumentType enumeration type.
    result = FDocumentType;
    return result;
  }
  
  public TElOfficeCustomEncryptionHandler getEncryptionHandler()
  {
    TElOfficeCustomEncryptionHandler result = null;
    
    // Getter for EncryptionHandler property.
    // Returns current instance of TElOfficeCustomEncryptionHandler descendant used to encrypt and decrypt document.
    
    result = FEncryptionHandler;
    
    return result;
  }
  
  public boolean getOwnEncryptionHandler()
  {
    boolean result = false;
    
    //Getter for OwnEncryptionHandler property.
    // Returns True if EncryptionHandler instance could be released by the component.
    
    result = FOwnEncryptionHandler;
    
    return result;
  }

  public void setOwnEncryptionHandler(boolean value)
  {
    // Setter for OwnEncryptionHandler property.
    // True if EncryptionHandler instance could be released by the component.

    FOwnEncryptionHandler = value;
  }
  
  public TElCompoundFileStorage getStorage()
  {
    TElCompoundFileStorage result = null;
    
    result = FStorage;
    
    return result;
  }
  
  static {
    system.fpc_tcon_longint_array_from_string("", FBSERecordSizes, 0, 11);
  }
}
